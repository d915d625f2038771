package nus.dtn.middleware.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The status of a call across the process boundary, filled in by the callee as
 * an AIDL out parameter: code 0 for success, and a string that explains any
 * other code.
 */
public class ErrorCode implements Parcelable {

	/** The status code. */
	private int errorCode;

	/** The explanation of the status code, or null. */
	private String errorString;

	/** Creates a status with code 0 and no explanation. */
	public ErrorCode() {
	}

	/** Returns the status code. */
	public int errorCode() {
		return errorCode;
	}

	/** Returns the explanation of the status code, or null. */
	public String errorString() {
		return errorString;
	}

	/** Sets the status code. */
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	/** Sets the explanation of the status code. */
	public void setErrorString(String errorString) {
		this.errorString = errorString;
	}

	/** Fills this object from a parcel, as AIDL does for an out parameter. */
	public void readFromParcel(Parcel in) {
		errorCode = in.readInt();
		errorString = in.readString();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(errorCode);
		out.writeString(errorString);
	}

	public static final Parcelable.Creator<ErrorCode> CREATOR = new Parcelable.Creator<ErrorCode>() {
		public ErrorCode createFromParcel(Parcel in) {
			ErrorCode status = new ErrorCode();
			status.readFromParcel(in);
			return status;
		}

		public ErrorCode[] newArray(int size) {
			return new ErrorCode[size];
		}
	};
}
