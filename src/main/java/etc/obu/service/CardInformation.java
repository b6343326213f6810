/*
 * Carries one card's details (id, type, status, balance, signed and expiry dates, vehicle number)
 * between Android components as a Parcelable. writeToParcel writes the fields in a fixed order,
 * and readFromParcel reads them back in that same order. Both the Parcel constructor and CREATOR
 * rebuild instances through readFromParcel.
 */
package etc.obu.service;

import android.os.Parcel;
import android.os.Parcelable;

public class CardInformation implements Parcelable {

	/**
	 * Leaves cardStatus and balance at 0 and every string field null until a setter or
	 * readFromParcel fills them.
	 */
	public CardInformation() {
	}

	public CardInformation(Parcel parcel) {
		readFromParcel(parcel);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Parcel values are read by position, so this order must stay the same as in writeToParcel;
	 * reordering or adding a field on one side only shifts every later value into the wrong field.
	 */
	public void readFromParcel(Parcel parcel) {

		cardId = parcel.readString();
		cardType = parcel.readString();
		cardStatus = parcel.readInt();
		balance = parcel.readInt();
		signedDate = parcel.readString();
		expiredDate = parcel.readString();
		vehicleNumber = parcel.readString();

	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(cardId);
		dest.writeString(cardType);
		dest.writeInt(cardStatus);
		dest.writeInt(balance);
		dest.writeString(signedDate);
		dest.writeString(expiredDate);
		dest.writeString(vehicleNumber);
	}

	/**
	 * Android uses this creator to unparcel the class; createFromParcel goes through the Parcel
	 * constructor, and newArray sizes arrays for typed array reads.
	 */
	public static final Parcelable.Creator<CardInformation> CREATOR = new Parcelable.Creator<CardInformation>() {
		@Override
		public CardInformation createFromParcel(Parcel source) {
			return new CardInformation(source);
		}

		@Override
		public CardInformation[] newArray(int size) {
			return new CardInformation[size];
		}
	};

	public String getCardId() {
		return cardId;
	}

	public void setCardId(String cardId) {
		this.cardId = cardId;
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public int getCardStatus() {
		return cardStatus;
	}

	public void setCardStatus(int cardStatus) {
		this.cardStatus = cardStatus;
	}

	public int getBalance() {
		return balance;
	}

	public void setBalance(int balance) {
		this.balance = balance;
	}

	public String getSignedDate() {
		return signedDate;
	}

	public String getExpiredDate() {
		return expiredDate;
	}

	public void setSignedDate(String date) {
		signedDate = date;
	}

	public void setExpiredDate(String date) {
		expiredDate = date;
	}

	public String getVehicleNumber() {
		return vehicleNumber;
	}

	public void setVehicleNumber(String number) {
		vehicleNumber = number;
	}

	private String cardId;
	private String cardType;
	private int cardStatus;
	private int balance;
	private String signedDate;
	private String expiredDate;
	private String vehicleNumber;
}
