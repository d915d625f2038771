package nus.dtn.util;

import android.os.Parcel;
import android.os.Parcelable;

/** A message carried by the link layer: its content as bytes. */
public class DtnMessage implements Parcelable {

	/** The content of the message. */
	private byte[] content;

	/** Creates a message with the given content. */
	public DtnMessage(byte[] content) {
		if (content == null) {
			throw new NullPointerException("Content cannot be null");
		}
		this.content = content;
	}

	/** Returns the content of the message. */
	public byte[] getContent() {
		return content;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeByteArray(content);
	}

	public static final Parcelable.Creator<DtnMessage> CREATOR = new Parcelable.Creator<DtnMessage>() {
		public DtnMessage createFromParcel(Parcel in) {
			return new DtnMessage(in.createByteArray());
		}

		public DtnMessage[] newArray(int size) {
			return new DtnMessage[size];
		}
	};
}
