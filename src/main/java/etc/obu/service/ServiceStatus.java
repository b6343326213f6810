/*
 * Parcelable result record holding a service code and text, an OBU code and text, and a free
 * message. Both codes start at -1, so a status reads as a failure until a caller sets 0. The
 * fields are parcelled in a fixed order that readFromParcel mirrors.
 */
package etc.obu.service;

import android.os.Parcel;
import android.os.Parcelable;

public class ServiceStatus implements Parcelable {

	public ServiceStatus() {
		serviceCode = -1;
		obuCode = -1;
	}

	public ServiceStatus(Parcel parcel) {
		readFromParcel(parcel);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Must keep writeToParcel's order (int, string, int, string, string), because values are
	 * matched by position.
	 */
	public void readFromParcel(Parcel parcel) {

		serviceCode = parcel.readInt();
		serviceInfo = parcel.readString();
		obuCode = parcel.readInt();
		obuInfo = parcel.readString();
		message = parcel.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(serviceCode);
		dest.writeString(serviceInfo);
		dest.writeInt(obuCode);
		dest.writeString(obuInfo);
		dest.writeString(message);
	}

	/**
	 * Android uses this creator to unparcel the class, and createFromParcel builds each instance
	 * through the Parcel constructor.
	 */
	public static final Parcelable.Creator<ServiceStatus> CREATOR = new Parcelable.Creator<ServiceStatus>() {
		@Override
		public ServiceStatus createFromParcel(Parcel source) {
			return new ServiceStatus(source);
		}

		@Override
		public ServiceStatus[] newArray(int size) {
			return new ServiceStatus[size];
		}
	};

	public int getServiceCode() {
		return serviceCode;
	}

	public void setServiceCode(int serviceCode) {
		this.serviceCode = serviceCode;
	}

	public String getServiceInfo() {
		return serviceInfo;
	}

	public void setServiceInfo(String serviceInfo) {
		this.serviceInfo = serviceInfo;
	}

	public int getObuCode() {
		return obuCode;
	}

	public void setObuCode(int obuCode) {
		this.obuCode = obuCode;
	}

	public String getObuInfo() {
		return obuInfo;
	}

	public void setObuInfo(String obuInfo) {
		this.obuInfo = obuInfo;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	private int serviceCode;
	private String serviceInfo;
	private int obuCode;
	private String obuInfo;
	private String message;
}
