package nus.dtn.api.linklayer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A logical link layer connection of an upper layer. Two connections are equal
 * when their IDs are equal, so a connection that has crossed a process boundary
 * still finds its entries; its ID may be changed in place.
 */
public class LinkLayerConnection implements Parcelable {

	/** The connection's ID. */
	private int connectionID;

	/** Creates a connection with the given ID. */
	public LinkLayerConnection(int connectionID) {
		this.connectionID = connectionID;
	}

	/** Returns the connection's ID. */
	public int getConnectionID() {
		return connectionID;
	}

	/** Changes the connection's ID. */
	public void setConnectionID(int connectionID) {
		this.connectionID = connectionID;
	}

	public int hashCode() {
		return connectionID;
	}

	public boolean equals(Object otherObject) {
		return otherObject instanceof LinkLayerConnection
				&& ((LinkLayerConnection) otherObject).connectionID == connectionID;
	}

	public String toString() {
		return "Connection " + connectionID;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(connectionID);
	}

	public static final Parcelable.Creator<LinkLayerConnection> CREATOR = new Parcelable.Creator<LinkLayerConnection>() {
		public LinkLayerConnection createFromParcel(Parcel in) {
			return new LinkLayerConnection(in.readInt());
		}

		public LinkLayerConnection[] newArray(int size) {
			return new LinkLayerConnection[size];
		}
	};
}
