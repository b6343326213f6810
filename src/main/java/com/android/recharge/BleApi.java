/*
 * Static facade for on-board unit and card work over Bluetooth GATT. Each call is forwarded to
 * TyProtocol when PROTOCOL is 0 and to BleProtocol otherwise. Card operations are built from hex
 * APDU strings sent through proCommand. proCommand keeps the trailing status word in the shared
 * mSWStatus field and returns null unless it is 9000. Callers reset the card first, verify the
 * PIN, then run an initialize command, check MACs and send the final write. Credit-for-load also
 * exists split into steps: creditGetResponse, then the creditGet* parsers and creditGetMac2, then
 * creditExecuteWrite.
 */
package com.android.recharge;

import android.bluetooth.BluetoothGatt;

import etc.obu.util.XDebug;

import java.io.UnsupportedEncodingException;

public class BleApi {
	/**
	 * Status word from the most recent proCommand or samCommand, shared by all callers. Both
	 * methods set it to 1 first, so a null or too-short reply leaves 1 rather than an older value;
	 * ReadCpuCard and Purchase then return it as their error code.
	 */
	private static int mSWStatus;
	/**
	 * Every method branches on this value to pick the backend.
	 */
	private static int PROTOCOL = 0;	// 0-TyProtocol(默认)  其他-BleProtocol

	public static void setHandle(BluetoothGatt gatt) {
		if (PROTOCOL == 0)
			TyProtocol.setHandle(gatt);
		else
			BleProtocol.setHandle(gatt);
	}

	public static void ringWrite(byte[] array, int offset, int len) {
		if (PROTOCOL == 0)
			TyProtocol.ringWrite(array, offset, len);
		else
			BleProtocol.ringWrite(array, offset, len);
	}

	/**
	 * OBU connect
	 * 
	 * @return obu版本号
	 */
	public static String ObuConnect() {
		// 返回版本号
		String sVer = null;
		byte[] verData;
		// On the default protocol, a handshake with argument 0 opens the session before the
		// version read. ObuDisconnect later uses argument 1.
		if (PROTOCOL == 0) {
			boolean result = TyProtocol.doShakeHands((byte) 0);
			if (!result)
				return sVer;
			
			verData = TyProtocol.doReadVersion();
			// At least 14 bytes are needed because exactly the first 14 are used, giving a
			// 28-character hex version string.
			if (verData == null || verData.length < 14)
				return sVer;
			
			sVer = MyUtil.binToHex(verData, 0, 14);
			String ver = new String(verData, 0, 14);
			System.out.println("doReadVersion=" + ver + ", hex=" + sVer);
			
			TyProtocol.readManufacturer();
		} else {
			verData = BleProtocol.doObuInit();
			// Here the first byte is a length prefix that counts itself. Requiring 1 <= verData[0]
			// <= length keeps the slice below inside the array.
			if (verData == null || verData.length < 1 || verData[0] < 1 || verData[0] > verData.length)
				return sVer;

			// Example: verData[0] = 5 takes bytes 1..4, so the version is 8 hex characters.
			sVer = MyUtil.binToHex(verData, 1, verData[0] - 1);
		}

		System.out.println("GetVersion:" + sVer);

		return sVer;
	}

	/**
	 * Only the default protocol has a disconnect step; the other backend does nothing here.
	 */
	public static void ObuDisconnect() {
		if (PROTOCOL == 0)
			TyProtocol.doShakeHands((byte) 1);
	}

	/**
	 * 透传命令
	 * 
	 * @param command
	 *            需要执行的命令
	 * @return 透传结果
	 */
	public static String proCommand(String command) {
		mSWStatus = 1;
		String response;
		if (PROTOCOL == 0)
			response = TyProtocol.proCommand(command);
		else
			response = BleProtocol.proCommand(command);
		
		if (response != null) {
			int len = response.length();
			if (len < 4) {
				logErr("proCommand: len=" + len);
				response = null;

			} else {
				// The last four hex characters are SW1SW2. The returned response still ends with
				// them, so callers slice fields from the front.
				String sSWStatus = response.substring(len - 4, len);
				byte[] resp = MyUtil.hexToBin(sSWStatus);
				// The mask undoes sign extension. Byte 0x90 is -112, and -112 << 8 masked with
				// 0xFF00 gives 0x9000, which is ORed with SW2.
				mSWStatus = ((resp[0] << 8) & 0xFF00) | (resp[1] & 0xFF);
				
				if (mSWStatus != 0x9000) {	// 9000(表明命令成功执行)
					logErr("proCommand: mSWStatus=" + mSWStatus);
					response = null;
				}
			}
		} else {
			logErr("proCommand: response=" + response);
		}

		return response;
	}

	/**
	 * 透传指令，相当于直接发送APDU指令。
	 * 
	 * @param command
	 *            透传指令命令码
	 * @return 透传返回数据
	 */
	public static String samCommand(String command) {
		mSWStatus = 1;
		
		// 返回字串
		String response;

		if (PROTOCOL == 0)
			response = TyProtocol.samCommand(command);
		else
			response = BleProtocol.samCommand(command);
		
		// Same checks as proCommand but routed to the SAM path and without error logging.
		if (response != null) {
			// 校验返回结果
			int len = response.length();
			if (len < 4) {
				response = null;
			} else {
				String sSWStatus = response.substring(len - 4, len);
				byte[] resp = MyUtil.hexToBin(sSWStatus);
				mSWStatus = ((resp[0] << 8) & 0xFF00) | (resp[1] & 0xFF);
				if (mSWStatus != 0x9000) {
					response = null;
				}
			}
		}

		return response;
	}

	public static boolean IccReset() {
		boolean result = true;
		// Success means a true result from cardControl(2, 0) on the default protocol, or any
		// non-null reply from BleProtocol.
		if (PROTOCOL == 0)
			result = TyProtocol.cardControl((byte) 2, (byte) 0);
		else {
			byte[] data = BleProtocol.doIccReset();
			if (data == null)
				result = false;
		}

		return result;
	}

	public static int ReadCpuCard(CpuCardInfo card) {
		return ReadCpuCard(card, false);
	}

	// plateHex: 车牌号码保留原始hex (ObuApi路径)
	static int ReadCpuCard(CpuCardInfo card, boolean plateHex) {
		// Returns 0 on success, 1 if the reset fails, otherwise mSWStatus. A reply with status
		// 9000 that is shorter than 86 characters therefore yields 0x9000.
		int result = 0;
		
		if (IccReset() != true) {
			result = 1; // 卡复位失败
		} else if (proCommand("00A40000021001") == null) {			// 选择1001目录
			result = mSWStatus;
		} else {
			String response = proCommand("00B095002B");			// 读0015文件，基本信息
			// 2B asks for 43 bytes, which is 86 hex characters before the status word. The
			// substrings below split them as: issuer 8 bytes, type 1, version 1, card number 10,
			// issue and expiry dates 4 each, plate 12, user type 1, plate colour 2.
			if (response == null || response.length() < 86) {
				result = mSWStatus;
			} else {
				byte[] change = MyUtil.hexToBin(response.substring(0, 16));
				card.Provider = null;							// 发卡方标识
				// If GBK is unavailable the field stays null, as set just above.
				try {
					card.Provider = new String(change, "gbk");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				card.CardType = response.substring(16, 18);		// 卡类型
				card.CardVersion = response.substring(18, 20);	// 卡 版本号
				card.CardID = response.substring(20, 40);			// 卡编号
				card.SignedDate = response.substring(40, 48);		// 签发日期
				card.ExpiredDate = response.substring(48, 56); 	// 有效日期
				change = MyUtil.hexToBin(response.substring(56, 80));
				card.LicencePlateNumber = null;					// 车牌号码
				try {
					card.LicencePlateNumber = new String(change, "gbk");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// ObuApi callers get the plate as the raw 24 hex characters instead of decoded
				// text.
				if (plateHex)
					card.LicencePlateNumber = response.substring(56, 80);
				card.UserType = response.substring(80, 82);		// 用户类型
				change = MyUtil.hexToBin(response.substring(82, 86));
				card.PlateColor = MyUtil.bytesToInt(change, 2);	// 车牌颜色

				response = proCommand("805C000204");			// 读金额
				if (response == null || response.length() < 8) {
					result = mSWStatus;
				} else {
					change = MyUtil.hexToBin(response);
					// The whole reply, status word included, is converted, with a count of 4 for
					// the balance.
					card.Money = MyUtil.bigBytesToInt(change, 4);
					doCloseCard();
				}
			}
		}

		return result;
	}

	private static void doCloseCard() {
	}

	public static String creditGetResponse(int money ,String sDeviceNo ,String pinCode ,
			String procType ,String keyIndex) {
		String response = "";
		// Returns an empty string, never null, on any failure, so the creditGet* helpers can be
		// called on the result directly.
		if (IccReset() != true) {
			logErr("creditGetResponse: IccReset != true");
		} else {
			String sPayMoney = MyUtil.binToHex(MyUtil.bigIntToBytes(money), 0, 4);
			// Lc 03 means pinCode must be six hex digits.
			String command = "0020000003" + pinCode;	// pin 码
			
			if (proCommand(command) == null) {
				// 验证pin码错误
				logErr("creditGetResponse: pin command failed");
			} else {
				// Lc 0B is 11 bytes: key index 1, amount 4, so sDeviceNo must be 6 bytes (12 hex
				// digits). Le 10 asks for 16 reply bytes.
				command = "805000" + procType + "0B" + keyIndex + sPayMoney + sDeviceNo + "10";
				response = proCommand(command);
				if (response == null) {
					// 初始化命令错误
					logErr("creditGetResponse: initialize command=" + command);
					response = "";
				}
			}
		}

		return response;
	}
	/**
	 * The creditGet* parsers share one layout, using hex positions 0-8, 8-12, 16-24 and 24-32 of
	 * the 16-byte init reply. Each returns an empty string when the reply is shorter than 32
	 * characters and throws on null.
	 */
	public static String creditGetOldMoney (String response) {
		String sOldMoney;
		
		if (response.length() < 32) {
				// 返回数据格式错误
			sOldMoney = "";
		} else {
			sOldMoney = response.substring(0,8);
		}
		
		return sOldMoney;
	}
	
	public static String creditGetMac1 (String response) {
		String sMac1;
		if (response.length() < 32) {
			// 返回数据格式错误
			sMac1 = "";
		} else {
			sMac1 = response.substring(24,32);		// mac1 长度4 字节
		}
		
		return sMac1;
	}
	public static String creditGetPaySerial (String response) {
		String sPaySerial;
		
		if (response.length() < 32) {
			// 返回数据格式错误
			sPaySerial = "";
		} else {
			sPaySerial = response.substring(8, 12);	// paySerial
		}
		return sPaySerial;
	}
	public static String creditGetRandNum (String response) {
		String sRandNum;
		
		if (response.length() < 32) {
			// 返回数据格式错误
			sRandNum = "";
		} else {
			sRandNum = response.substring(16, 24);
		}
		return sRandNum;
	}
	public static String creditExecuteWrite (String sDateMac2) {
		String writeCommand,writeResponse,sTAC;
		// Lc 0B is 11 bytes, so sDateMac2 must be 22 hex digits. In CreditForLoad it is a 14-digit
		// date followed by the first 8 digits of MAC2.
		writeCommand = "805200000B" + sDateMac2;
		writeResponse = proCommand(writeCommand);
		if (writeResponse == null || writeResponse.length() < 8) {
			// 圈存错误
			sTAC = "";
			logErr("creditExecuteWrite: command=" + writeCommand);
		} else {
			// The first 4 reply bytes are kept as the TAC.
			sTAC = writeResponse.substring(0, 8);	// TAC
			System.out.println("creditExecuteWrite: sTAC=" + sTAC);
			doCloseCard();
			System.out.println("圈存成功");
		}
		return sTAC;
	}
	public static String creditGetMac2 (String sDate,String response,String sKey ,String sDeviceNo, String pinCode,int money, String procType) {
		String sMac2;
		// The process key is derived with TripleDes from random number, transaction serial and
		// padding "8000", as in CreditForLoad. MAC2 is then computed over amount, transaction
		// type, device number and date.
		if (response.length() < 32) {
			// 返回数据格式错误
			sMac2 = "";
		} else {
			response.substring(0,8);
			String sPaySerial = response.substring(8, 12);
			response.substring(12, 14);
			response.substring(14, 16);
			String sRand = response.substring(16, 24);
			response.substring(24, 32);

			String sInData = sRand + sPaySerial + "8000";

			System.out.println("TripleDes:");
			System.out.println("indata=" + sInData);
			
			String szSingleKey = DES.TripleDes((byte) 0x00, (byte) 0x00, sInData, sKey);
			if (szSingleKey == null) {
				sMac2 = "";
			} else {
				String szInitData = "0000000000000000";
				String sPayMoney = MyUtil.binToHex(MyUtil.bigIntToBytes(money), 0, 4);// 需要圈存的金额

				System.out.println("sPayMoney=" + sPayMoney);
				String tti = getTTI(procType, "CreditForLoad");

				sInData = sPayMoney + tti + sDeviceNo + sDate;
				// The full CalcSingleMac output is returned; CreditForLoad sends only its first 8
				// hex characters.
				sMac2 = DES.CalcSingleMac(szSingleKey, szInitData, sInData);
				if (sMac2 == null)
					sMac2 = "";
			}
		}

		return sMac2;
	}
	private static String getTTI(String procType, String transType) {
		// Maps process type and transaction name to a one-byte code. Example: ("02", "Purchase")
		// gives "06"; any other combination gives "00".
		String tti = "00";

		if (procType.equals("01")) {
			if (transType.equals("CreditForLoad"))
			{
				tti = "01";
			}
			else if (transType.equals("Purchase"))
			{
				tti = "05";
			}
		} else if (procType.equals("02")) {
			if (transType.equals("CreditForLoad"))
			{
				tti = "02";
			}
			else if (transType.equals("Purchase"))
			{
				tti = "06";
			}
		}

		return tti;
	}
	/*
	 * 圈存
	 */
	public static String CreditForLoad(String cardId, int money, String sKey, String sDeviceNo, String pinCode,
			String procType, String keyIndex) {
		// Returns the TAC on success and an empty string on any failure. Each step runs only if
		// the previous one succeeded.
		String sTAC = "";

		if (IccReset() != true) {
			logErr("CreditForLoad: IccReset != true");
		} else {

			byte[] bMoney = MyUtil.bigIntToBytes(money);
			String sPayMoney = MyUtil.binToHex(bMoney, 0, 4);// 需要圈存的金额
			System.out.println("sPayMoney = " + sPayMoney);
			
			String command = "0020000003" + pinCode;
			if (proCommand(command) == null) {

				// 验证pin码错误
				logErr("CreditForLoad: pin command failed");
				
			} else {
				command = "805000" + procType + "0B" + keyIndex +
						sPayMoney + sDeviceNo + "10";

				String response = proCommand(command);
				if (response == null || response.length() < 32) {

					// 初始化命令错误
					logErr("CreditForLoad: init command=" + command);
				} else {
					String sOldMoney = response.substring(0, 8);
					String sPaySerial = response.substring(8, 12);
					String keyType = response.substring(12, 14);
					String keyVersion = response.substring(14, 16);
					String sRand = response.substring(16, 24);
					// Hex positions 0-8, 8-12, 12-14, 14-16, 16-24 and 24-32 of the reply.
					String sMac1 = response.substring(24, 32);

					String sInData = sRand + sPaySerial + "8000";
					String szSingleKey = DES.TripleDes((byte) 0x00, (byte) 0x00, sInData, sKey);
					if (szSingleKey == null) {
						logErr("CreditForLoad: sInData=" + sInData);
						logErr("CreditForLoad: szSingleKey=" + szSingleKey);
						// calc single key err
						sTAC = "";
					} else {
						String szInitData = "0000000000000000";
						String tti = getTTI(procType, "CreditForLoad");
						// MAC1 is recomputed locally from old balance, amount, transaction type
						// and device. The balance is changed only if the card's MAC1 matches its
						// first 8 hex characters, which shows both sides derived the same process
						// key.
						sInData = sOldMoney + sPayMoney + tti + sDeviceNo;
						String sMac = DES.CalcSingleMac(szSingleKey, szInitData, sInData);
						if (sMac == null) {
							logErr("CreditForLoad: mac1 error, sInData=" + sInData);
							sTAC = "";
							// 计算mac错误
						} else {
							if (!sMac1.equals(sMac.substring(0, 8))) {
								logErr("CreditForLoad: mac1 error");
								logErr("CreditForLoad: sMac1=" + sMac1);
								logErr("CreditForLoad: sMac=" + sMac);
								sTAC = "";
								// 验证mac错误
							} else {
								// 计算mac2
								szInitData = "0000000000000000";
								// The same date goes into MAC2 and into the credit command, so the
								// card checks MAC2 over the values it receives.
								String sDate = ObuApi.getCreditDate(cardId);

								sInData = sPayMoney + tti + sDeviceNo + sDate;
								sMac = DES.CalcSingleMac(szSingleKey, szInitData, sInData);
								if (sMac == null) {
									logErr("CreditForLoad: mac2 error, sInData=" + sInData);
									sTAC = "";
								} else {
									
									// 修改余额
									String creditCommand = "805200000B" + sDate + sMac.substring(0, 8);
									System.out.println("CreditForLoad: creditCommand=" + creditCommand);
									String creditResponse = proCommand(creditCommand);
									if (creditResponse == null || creditResponse.length() < 8) {
										// 圈存错误
										logErr("CreditForLoad: credit error, command=" + creditCommand);
										sTAC = "";
									}
									else {
										sTAC = creditResponse.substring(0, 8);
										doCloseCard();
										System.out.println("圈存成功");
									}
								}
							}
						}
					}
				}
			}
		}

		return sTAC;
	}

	/*
	 * 消费
	 */
	public static int Purchase(int money, String sKey, String sDeviceNo) {
		// Returns 0 on success, 1 on reset failure, mSWStatus when a card command fails, or
		// StatusList.STATUS_DES or STATUS_MAC for key or MAC failures.
		int result = 0;

		if (IccReset() != true) {
			result = 1; // 卡复位失败
		} else {
			byte[] bMoney = MyUtil.bigIntToBytes(money);
			String sPayMoney = MyUtil.binToHex(bMoney, 0, 4);// 需要消费的金额

			String pinCode = "123456";
			String command = "0020000003" + pinCode;
			if (proCommand(command) == null) {
				// 验证pin码错误
				result = mSWStatus;
			} else {
				// 02表示消费消费指令
				command = "805001020B01" + sPayMoney + sDeviceNo;

				String response = proCommand(command);
				if (response == null || response.length() < 30) {
					// 初始化命令错误
					result = mSWStatus;
				} else {
					String sBalance = response.substring(0, 8);
					String sPaySerial = response.substring(8, 12);
					String keyType = response.substring(18, 20);
					String keyVersion = response.substring(20, 22);
					// Hex positions 12-18 of the reply are skipped here.
					String sRand = response.substring(22, 30);
					String sTranSerial = "0000" + sPaySerial;

					// Taking substring(4) of "0000" + serial returns the serial itself. Example:
					// serial "0012" gives the input rand + "0012" + "0012".
					String sInData = sRand + sPaySerial + sTranSerial.substring(4);
					String szSingleKey = DES.TripleDes((byte) 0x00, (byte) 0x00, sInData, sKey);
					if (szSingleKey == null) {
						result = StatusList.STATUS_DES;
						// calc single key err
					} else {
						String szInitData = "0000000000000000";
						String procType = "02";
						String tti = getTTI(procType, "Purchase");
						String sDate = MyUtil.getDate();

						sInData = sPayMoney + tti + sDeviceNo + sDate;
						String sMac = DES.CalcSingleMac(szSingleKey, szInitData, sInData);
						if (sMac == null) {
							result = StatusList.STATUS_MAC;
							// 计算mac错误
						} else {
							// 消费
							command = "805401000F" + sTranSerial + sDate + sMac.substring(0, 8) + "08";
							response = proCommand(command);
							if (response == null || response.length() < 16) {
								// 消费错误
								result = mSWStatus;
							} else {
								String sOldMoney = response.substring(0, 8);
								String sMac2 = response.substring(8, 16);

								szInitData = "0000000000000000";
								sInData = sPayMoney;
								// The card's returned MAC is checked against a MAC over the amount
								// alone, using the same process key.
								sMac = DES.CalcSingleMac(szSingleKey, szInitData, sInData);

								if (sMac == null) {
									result = StatusList.STATUS_MAC;
									// 计算mac错误
								} else {

									System.out.println("mac:(" + sMac2 + "," + sMac + ")");
									if (!sMac2.equals(sMac.substring(0, 8))) {
										result = StatusList.STATUS_MAC;
										// 验证mac错误
									} else {
										doCloseCard();
										System.out.println("消费成功");
									}
								}
							}

						}
					}
				}
			}
		}

		return result;
	}

	private static void logErr(String msg) {
		// All error logging goes through XDebug under the tag "BleApi".
		XDebug.log_e("BleApi", msg);
	}
}
