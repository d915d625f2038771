package nus.dtn.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The handle by which an upper layer is known to a link layer. Two descriptors
 * are equal when their values are equal, so a descriptor that has crossed a
 * process boundary still finds its entries; its value may be changed in place.
 */
public class Descriptor implements Parcelable {

	/** The descriptor's value. */
	private int descriptor;

	/** Creates a descriptor with the given value. */
	public Descriptor(int descriptor) {
		this.descriptor = descriptor;
	}

	/** Returns the descriptor's value. */
	public int getDescriptor() {
		return descriptor;
	}

	/** Changes the descriptor's value. */
	public void setDescriptor(int descriptor) {
		this.descriptor = descriptor;
	}

	public int hashCode() {
		return descriptor;
	}

	public boolean equals(Object otherObject) {
		return otherObject instanceof Descriptor
				&& ((Descriptor) otherObject).descriptor == descriptor;
	}

	public String toString() {
		return "Descriptor " + descriptor;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(descriptor);
	}

	public static final Parcelable.Creator<Descriptor> CREATOR = new Parcelable.Creator<Descriptor>() {
		public Descriptor createFromParcel(Parcel in) {
			return new Descriptor(in.readInt());
		}

		public Descriptor[] newArray(int size) {
			return new Descriptor[size];
		}
	};
}
