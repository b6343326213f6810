/*
 * Plain holder for OBU identification and status strings; the constructor sets every field to an
 * empty string instead of null.
 */
package etc.obu.service;

public class ObuInformation {
	// OBU的ID
	public String obuId;
	// 芯片版本
	public String obuVersion;
	// OBU电池电压
	public String obuBattery;
	// 蓝牙安装模式
	public String bluetoothInstallMode;
	// 蓝牙版本号
	public String bluetoothVersion;

	public ObuInformation() {
		obuId = "";
		obuVersion = "";
		obuBattery = "";
		bluetoothInstallMode = "";
		bluetoothVersion = "";
	}
}
