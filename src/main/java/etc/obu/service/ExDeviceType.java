/*
 * Defines the device connection types and the device-name constants, with helpers that convert
 * them to and from integers, constant names and Chinese display labels. IntToName and NameToInt
 * map indexes 0 to 4 both ways, in declaration order. ExDeviceName numbers its seven constants 0
 * to 6 and parses constant names. Inputs that match nothing fall back to the first constant of
 * each enum.
 */
package etc.obu.service;

public class ExDeviceType {

	/**
	 * 设备连接类型
	 */
	public static enum DeviceType {
		DEV_BLUETOOTH21, DEV_FT311, DEV_USBHOST_OBU, DEV_BLUETOOTH40,DEV_NONE,
	};

	public static String defaultBluetoothName() {

		return "GENVICT";
	}

	public static String defaultBluetoothAddr() {

		return "00:00:00:00:00:00";
	}

	public static DeviceType defaultDeviceType() {

		return DeviceType.DEV_BLUETOOTH21;
	}

	/**
	 * Reverses NameToInt; any value outside 0 to 4, such as 7 or -1, returns DEV_BLUETOOTH21
	 * because name is preset to it and the default branch leaves it unchanged.
	 */
	public static DeviceType IntToName(int value) {

		DeviceType name = DeviceType.DEV_BLUETOOTH21;

		switch (value) {

		case 0:
			name = DeviceType.DEV_BLUETOOTH21;
			break;

		case 1:
			name = DeviceType.DEV_FT311;
			break;

		case 2:
			name = DeviceType.DEV_USBHOST_OBU;
			break;

		case 3:
			name = DeviceType.DEV_BLUETOOTH40;
			break;
		case 4:
			name = DeviceType.DEV_NONE;
			break;
		default:
			break;
		}

		return name;
	}

	public static String toStringCn(DeviceType value) {
		// Only DEV_BLUETOOTH21, DEV_BLUETOOTH40 and DEV_NONE get their own label; DEV_FT311 and
		// DEV_USBHOST_OBU keep this generic one, and a null value makes the switch throw
		// NullPointerException.
		String deviceNameCN = "蓝牙读写卡设备";
		switch (value) {

		case DEV_BLUETOOTH21:
			deviceNameCN = "蓝牙2.1";
			break;

		case DEV_BLUETOOTH40:
			deviceNameCN = "蓝牙4.0";
			break;
		case DEV_NONE:
			deviceNameCN = "未绑定";
			break;
		default:
			break;
		}

		return deviceNameCN;
	}

	/**
	 * The index equals each constant's declaration position, so IntToName(NameToInt(t)) returns t
	 * for every type.
	 */
	public static int NameToInt(DeviceType value) {

		int index = 0;
		switch (value) {

		case DEV_BLUETOOTH21:
			index = 0;
			break;

		case DEV_FT311:
			index = 1;
			break;

		case DEV_USBHOST_OBU:
			index = 2;
			break;

		case DEV_BLUETOOTH40:
			index = 3;
			break;
		case DEV_NONE:
			index = 4;
			break;
		default:
			break;
		}

		return index;
	}

	/**
	 * 蓝牙设备名称
	 */
	public static enum ExDeviceName {
		DEVICE_OBU_BLUETOOTH21_INNER, DEVICE_OBU_BLUETOOTH40_INNER, DEVICE_OBU_BLUETOOTH21_PLUG, DEVICE_OBU_BLUETOOTH40_PLUG, DEVICE_READER_BLUETOOTH21, DEVICE_READER_BLUETOOTH40, DEVICE_NONE;

		/**
		 * Indexes follow the declaration order of the seven constants, for example
		 * DEVICE_READER_BLUETOOTH21 gives 4.
		 */
		public static int toInt(ExDeviceName name) {

			int index = 0;
			switch (name) {

			case DEVICE_OBU_BLUETOOTH21_INNER:
				index = 0;
				break;

			case DEVICE_OBU_BLUETOOTH40_INNER:
				index = 1;
				break;

			case DEVICE_OBU_BLUETOOTH21_PLUG:
				index = 2;
				break;

			case DEVICE_OBU_BLUETOOTH40_PLUG:
				index = 3;
				break;
				
			case DEVICE_READER_BLUETOOTH21:
				index = 4;
				break;

			case DEVICE_READER_BLUETOOTH40:
				index = 5;
				break;
			
			case DEVICE_NONE:
				index = 6;
				break;
			default:
				break;
			}

			return index;
		}

		/**
		 * Maps a constant name to its ExDeviceName, falling back to
		 * DEVICE_OBU_BLUETOOTH21_INNER for unknown names.
		 */
		public static ExDeviceName toName(String name) {

			// Matching is exact and case-sensitive, and name must not be null because equals is
			// called on it.
			if (name.equals("DEVICE_OBU_BLUETOOTH21_INNER")) {
				return ExDeviceName.DEVICE_OBU_BLUETOOTH21_INNER;
			}

			if (name.equals("DEVICE_OBU_BLUETOOTH40_INNER")) {
				return ExDeviceName.DEVICE_OBU_BLUETOOTH40_INNER;
			}

			if (name.equals("DEVICE_OBU_BLUETOOTH21_PLUG")) {
				return ExDeviceName.DEVICE_OBU_BLUETOOTH21_PLUG;
			}

			if (name.equals("DEVICE_OBU_BLUETOOTH40_PLUG")) {
				return ExDeviceName.DEVICE_OBU_BLUETOOTH40_PLUG;
			}
			if (name.equals("DEVICE_READER_BLUETOOTH21")) {
				return ExDeviceName.DEVICE_READER_BLUETOOTH21;
			}

			if (name.equals("DEVICE_READER_BLUETOOTH40")) {
				return ExDeviceName.DEVICE_READER_BLUETOOTH40;
			}
			if (name.equals("DEVICE_NONE")) {
				return ExDeviceName.DEVICE_NONE;
			}

			return ExDeviceName.DEVICE_OBU_BLUETOOTH21_INNER;
		}
	};
}
