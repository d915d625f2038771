package nus.dtn.api.linklayer;

import android.os.Parcel;
import android.os.Parcelable;

import nus.dtn.util.DtnMessage;

/** A message taken from a link layer connection, with where it came from. */
public class ReceivedMessage implements Parcelable {

	/** The address of the source of this message. */
	private String source;

	/** Address of the destination as specified by the source. */
	private String destination;

	/** The link layer message received. */
	private DtnMessage message;

	/** The link layer connection the message was received on. */
	private LinkLayerConnection connection;

	/** Create a ReceivedMessage object. */
	public ReceivedMessage(String source, String destination,
			DtnMessage message, LinkLayerConnection connection) {
		this.source = source;
		this.destination = destination;
		this.message = message;
		this.connection = connection;
	}

	/** Returns the address of the source of this message. */
	public String getSource() {
		return source;
	}

	/** Returns the address of the destination as specified by the source. */
	public String getDestination() {
		return destination;
	}

	/** Returns the link layer message received. */
	public DtnMessage getMessage() {
		return message;
	}

	/** Returns the link layer connection the message was received on. */
	public LinkLayerConnection getConnection() {
		return connection;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(source);
		out.writeString(destination);
		out.writeTypedObject(message, flags);
		out.writeTypedObject(connection, flags);
	}

	public static final Parcelable.Creator<ReceivedMessage> CREATOR = new Parcelable.Creator<ReceivedMessage>() {
		public ReceivedMessage createFromParcel(Parcel in) {
			return new ReceivedMessage(in.readString(), in.readString(),
					in.readTypedObject(DtnMessage.CREATOR),
					in.readTypedObject(LinkLayerConnection.CREATOR));
		}

		public ReceivedMessage[] newArray(int size) {
			return new ReceivedMessage[size];
		}
	};
}
