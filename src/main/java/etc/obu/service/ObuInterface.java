/*
 * Wraps an ExDevice behind calls that return ServiceStatus results for connecting, reading a card
 * and loading credit. initialize must run first: it opens a BleService with the stored context and
 * hands it to a new ExDevice, and before that mExDevice is null. Some methods check for null and
 * report code -1, getCardInformation and loadCredit catch the resulting exception and return
 * default status values, and onRelease and getObuInformation call through unchecked.
 */
package etc.obu.service;

import android.content.Context;

import com.android.recharge.BleService;

public class ObuInterface {

	public ObuInterface(Context context) {
		mContext = context;
	}

	/**
	 * Each call creates a new BleService and ExDevice and replaces whatever mExDevice held before.
	 */
	public void initialize() {

		BleService mBleService = new BleService();
		mBleService.openService(mContext);
		mExDevice = new ExDevice(mContext);
		mExDevice.setBleService(mBleService);
	}

	public void onRelease() {
		mExDevice.release();
	}

	/**
	 * Ignored before initialize; an unknown int selects DEV_BLUETOOTH21 through IntToName.
	 */
	public void setDeviceType(int deviceType) {

		if (mExDevice != null) {

			ExDeviceType.DeviceType type = ExDeviceType.IntToName(deviceType);
			mExDevice.setDeviceType(type);
		}
	}

	/**
	 * Returns code 0 only when the device reports success; both a device failure and a missing
	 * device give -1.
	 */
	public ServiceStatus connectDevice() {

		ServiceStatus serviceStatus = new ServiceStatus();

		if (mExDevice != null) {

			ExDevice.ResultData data = mExDevice.connectDevice();

			if (data.ok()) {

				serviceStatus.setServiceCode(0);
				serviceStatus.setServiceInfo("连接成功");
			} else {

				serviceStatus.setServiceCode(-1);
				serviceStatus.setServiceInfo("连接失败");
			}
		} else {

			serviceStatus.setServiceCode(-1);
			serviceStatus.setServiceInfo("连接失败");
		}

		return serviceStatus;
	}

	/**
	 * Reports code 0 in every case, including when no device was ever created.
	 */
	public ServiceStatus disconnectDevice() {

		ServiceStatus serviceStatus = new ServiceStatus();

		if (mExDevice != null) {

			mExDevice.disconnectDevice();
		}

		serviceStatus.setServiceCode(0);
		serviceStatus.setServiceInfo("设备连接已断开");

		return serviceStatus;
	}

	/**
	 * On success both codes become 0; on failure only serviceCode is set and obuCode keeps its
	 * default -1. Any exception, including NullPointerException before initialize, is caught and
	 * the caller gets the default status with both codes -1 and serviceInfo null.
	 */
	public ServiceStatus getCardInformation(CardInformation cardInfor) {

		ServiceStatus serviceStatus = new ServiceStatus();

		try {

			ExDevice.ResultData results = mExDevice
					.getCardInformation(cardInfor);

			if (results.ok()) {

				serviceStatus.setObuCode(0);
				serviceStatus.setObuInfo("OBU运行正常");
				serviceStatus.setServiceCode(0);
				serviceStatus.setServiceInfo("读卡成功");

			} else {

				serviceStatus.setServiceCode(-1);
				serviceStatus.setServiceInfo("读卡失败");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return serviceStatus;
	}

	/**
	 * Same result pattern as getCardInformation: an exception leaves the default -1 codes in
	 * place.
	 */
	public ServiceStatus loadCredit(String cardId, int credit) {

		ServiceStatus serviceStatus = new ServiceStatus();

		try {

			ExDevice.ResultData results = mExDevice.loadCredit(cardId, credit);

			if (results.ok()) {

				serviceStatus.setObuCode(0);
				serviceStatus.setObuInfo("OBU运行正常");
				serviceStatus.setServiceCode(0);
				serviceStatus.setServiceInfo("写卡成功");

			} else {

				serviceStatus.setServiceCode(-1);
				serviceStatus.setServiceInfo("写卡失败");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return serviceStatus;
	}

	/**
	 * On success serviceInfo carries the device's result string rather than a message, so callers
	 * read the returned data from it; any failure leaves serviceInfo empty.
	 */
	public ServiceStatus loadCreditGetMac1(String cardId, int credit) {

		ServiceStatus serviceStatus = new ServiceStatus();

		if (mExDevice != null) {

			ExDevice.ResultData results = mExDevice.initializeForLoad(cardId,
					"", credit);

			if (results.ok()) {

				serviceStatus.setObuCode(0);
				serviceStatus.setObuInfo("OBU运行正常");
				serviceStatus.setServiceCode(0);
				serviceStatus.setServiceInfo(results.getString());
			} else {

				serviceStatus.setServiceCode(-1);
				serviceStatus.setServiceInfo("");
			}
		} else {

			serviceStatus.setServiceCode(-1);
			serviceStatus.setServiceInfo("");
		}

		return serviceStatus;
	}

	/**
	 * Null or empty input fails with -1 before the device is touched.
	 */
	public ServiceStatus loadCreditWriteCard(String sDateMac2) {

		ServiceStatus serviceStatus = new ServiceStatus();

		if (sDateMac2 == null || sDateMac2.length() == 0) {

			serviceStatus.setServiceCode(-1);
			serviceStatus.setServiceInfo("");
			return serviceStatus;
		}

		if (mExDevice != null) {

			ExDevice.ResultData results = mExDevice
					.creditForLoadWrite(sDateMac2);

			if (results.ok()) {

				serviceStatus.setObuCode(0);
				serviceStatus.setObuInfo("OBU运行正常");
				serviceStatus.setServiceCode(0);
				serviceStatus.setServiceInfo(results.getString());
			} else {

				serviceStatus.setServiceCode(-1);
				serviceStatus.setServiceInfo("");
			}
		} else {

			serviceStatus.setServiceCode(-1);
			serviceStatus.setServiceInfo("");
		}

		return serviceStatus;
	}

	/**
	 * No null check, so calling this before initialize throws NullPointerException.
	 */
	public ObuInformation getObuInformation() {

		ObuInformation obuInfo = mExDevice.getObuInformation();

		return obuInfo;
	}

	private ExDevice mExDevice = null;
	private Context mContext = null;
}
