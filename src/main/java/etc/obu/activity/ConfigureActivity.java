/*
 * Runs the settings screen and holds every setting it edits in static fields that other classes
 * read through static getters, backed by the "GV_PREF" preference store. loadPref must run first:
 * it creates mSharedPref and fills the statics, and most update methods write through mSharedPref
 * without a null check. onCreate calls loadPref, then builds the controls from the current static
 * values. Toggles and radios save at once through their update method, while the four text fields
 * are saved only when the right bottom button is clicked. Server addresses are derived in
 * updateAlipayUrl from the stored mode, network type and value, and the version check runs on a
 * worker thread that reports back through sendMessage and processMessage.
 */
package etc.obu.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.recharge.ConfigFile;

import etc.obu.data.CardDictionary;
import etc.obu.data.LogActivity;
import etc.obu.goetc.R;
import etc.obu.service.ExDevice;
import etc.obu.service.ExDeviceType;
import etc.obu.test.TestRecharge;
import etc.obu.util.VersionManager;
import etc.obu.util.ViewUtil;
import etc.obu.util.XData;
import etc.obu.util.XDebug;
import etc.obu.util.XPhone;
import etc.obu.util.XPreference;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener only for the two bottom-bar buttons that initView registers; every
 * other control gets its own anonymous listener in initViewChild or createAlipayView.
 */
public class ConfigureActivity extends MessageActivity implements View.OnClickListener {

	/**
	 * Shared by all instances and by the static setters; it stays null until loadPref runs, and
	 * updateDeviceType, updateTestLoopValue and the other unchecked update methods need it to be
	 * set.
	 */
	protected static XPreference mSharedPref;

	/**
	 * These statics start from the default methods so the public getters return usable values even
	 * if loadPref has not run yet or fails partway.
	 */
	private static ExDeviceType.DeviceType mDeviceType = ExDeviceType.defaultDeviceType();
	private static int mVibratorValue = defaultVibratorValue();
	private static int mEchoCountValue = defaultEchoCountValue();
	private static int mProtocolValue = defaultProtocolValue();
	private static boolean mRegister = defaultRegisterValue();
	private static boolean mRegisterUseSpi = defaultRegisterUseSpiValue();
	private static boolean mRegisterUseSvpn = defaultRegisterValue();
	private static boolean mSvpnTunnel = defaultSvpnTunnelValue();
	private static boolean mCardDetail = defaultCardDetailValue();
	private static boolean mShowTransaction = defaultShowTransactionValue();
	/**
	 * Never saved to the preference store: loadPref leaves it alone, and initViewChild resets it
	 * to false each time the screen is built.
	 */
	private static boolean mTestMode = false;
	private static int mTestLoopValue = defaultTestLoopValue();
	private static int mTestDelayValue = defaultTestDelayValue();

	private EditText mVibratorEdit;
	private EditText mEchoCountEdit;
	private ArrayAdapter<String> mProtocolAdapter;
	/**
	 * Position in this list maps to the protocol number: position 0 ("beta01") is protocol 1 and
	 * position 1 ("beta02") is protocol 2, which is why the selection is set to mProtocolValue -
	 * 1.
	 */
	private List<String> mProtocolList = new ArrayList<String>();
	private Spinner mProtocolSpinner;
	private ToggleButton mRegisterBtn;
	private ToggleButton mRegisterUseSpiBtn;
	private ToggleButton mRegisterUseSvpnBtn;
	private TextView mBlueNameTitle;
	private TextView mBlueAddrTitle;
	private TextView mBlueNameEdit;
	private TextView mBlueAddrEdit;
	private ToggleButton mBluetoothBondBtn;
	private ToggleButton mSvpnTunnelBtn;
	private ToggleButton mCardDetailBtn;
	private ToggleButton mShowTransactionBtn;
	private Button mTestRegisterBtn;
	private ToggleButton mTestModeBtn;
	private EditText mTestLoopEdit;
	private EditText mTestDelayEdit;
	private TextView mTestLoopTxt;
	private TextView mTestDelayTxt;
	private static boolean mAlipayMode = defaultAlipayMode();
	/**
	 * Selects how updateAlipayUrl picks the server: 0 uses mAlipayNetworkValue, 1 uses
	 * ALIPAY_URL_SHENZHEN, 2 uses the gtk system properties, and any other value is treated like
	 * 0.
	 */
	private static int mAlipayNetworkType = defaultAlipayNetworkType();
	private static String mAlipayNetworkValue = defaultAlipayNetworkValue();
	private static String ALIPAY_URL_SHENZHEN = "recharge.example";
	private static String mOutterUrl = defaultAlipayNetworkValue();
	private static String mInnerUrl = defaultAlipayNetworkValue();
	private RadioGroup mRadioGroupAlipayNetwork;
	private RadioButton mRadioAlipayNetwork0;
	private RadioButton mRadioAlipayNetwork1;
	private RadioButton mRadioAlipayNetwork2;
	protected EditText mAlipayNetworkEdit;
	private RelativeLayout mAlipayNetworkLayout;
	private ToggleButton mAlipayModeBtn;
	private XPhone mPhone;
	private TextView device_type_title;
	private TextView mVersionText;
	private Button mCheckLogBtn;
	private Button mVersionUpdateBtn;

	/**
	 * Message codes that only processMessage acts on; clicks and the update thread post them
	 * through sendMessage.
	 */
	private static final int MSG_START_CHECK_UPDATE = 1;
	private static final int MSG_CHECK_UPDATE_FINISH = 2;
	private static final int MSG_IS_UPDATING = 3;

	private VersionManager versionManager;
	/**
	 * Written by the worker thread in doCheckUpdate and read when MSG_CHECK_UPDATE_FINISH is
	 * handled.
	 */
	private boolean toUpdate = false;

	/**
	 * Set while a version check is running so that a second click shows a busy toast instead of
	 * starting another thread.
	 */
	private boolean isCheckingUpdate = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.configure_develop);

		GoetcApp.getInstance().addActivity(this);

		// Must come before initView, because the controls take their initial state from the
		// statics that loadPref fills, and the listeners they install write through mSharedPref.
		ConfigureActivity.loadPref(this);
		setTopBarTitle("设置");
		setTopBarIcon();
		initView();

	}

	private void initView() {
		mVersionText = (TextView) findViewById(R.id.package_info_version);
		showPackageInfo();
		ViewUtil.setOnClickButtonLeft(this);
		ViewUtil.setOnClickButtonRight(this);

		ViewUtil.enableButtonLeft(this, R.drawable.icon_cancel_enable);
		ViewUtil.enableButtonRight(this, R.drawable.icon_confirm_enable);

		// createAlipayView runs before initViewChild because initViewChild ends with
		// updateProtocolValue, and for protocol 1 that calls disableAlipayMode, which changes the
		// state those views show.
		createAlipayView(this);

		initViewChild();

	}

	private void initViewChild() {
		// One try block covers the whole setup, so a missing view or cast failure skips every
		// later control, leaving it null, and only prints the stack trace.
		try {
			mEchoCountEdit = (EditText) findViewById(R.id.home_echo_count_edit);
			mEchoCountEdit.setText(String.valueOf(mEchoCountValue));
			mEchoCountEdit.setInputType(InputType.TYPE_CLASS_PHONE);

			// Called once per instance from onCreate; the list belongs to the instance, so the
			// spinner holds exactly two items.
			mProtocolList.add("beta01");
			mProtocolList.add("beta02");
			mProtocolSpinner = (Spinner) findViewById(R.id.home_protocol_spinner);
			mProtocolAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, mProtocolList);
			mProtocolAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mProtocolSpinner.setAdapter(mProtocolAdapter);
			// With the default protocol 2 this selects position 1 ("beta02"); a value outside 1..2
			// would give a position the adapter does not have.
			mProtocolSpinner.setSelection(mProtocolValue - 1);
			// Maps the chosen label back to 1 or 2 and applies it through updateProtocolValue,
			// which saves it and re-enables or disables the dependent toggles.
			mProtocolSpinner
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							String pr = mProtocolAdapter.getItem(position);
							if (XData.strValid(pr)) {
								if (pr.equals("beta01")) {
									updateProtocolValue(1);
								} else if (pr.equals("beta02")) {
									updateProtocolValue(2);
								}
							}
							parent.setVisibility(View.VISIBLE);
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
							parent.setVisibility(View.VISIBLE);
						}
					});

			device_type_title = (TextView) findViewById(R.id.device_type_title);
			device_type_title.setText("设备类型：" + ExDeviceType.toStringCn(mDeviceType));

			mBlueNameTitle = (TextView) findViewById(R.id.home_bluetooth_bond_name_title);
			mBlueAddrTitle = (TextView) findViewById(R.id.home_bluetooth_bond_addr_title);
			mBlueNameEdit = (TextView) findViewById(R.id.home_bluetooth_bond_name_edit);
			mBlueAddrEdit = (TextView) findViewById(R.id.home_bluetooth_bond_addr_edit);
			mBluetoothBondBtn = (ToggleButton) findViewById(R.id.home_bluetooth_bond_toggle);
			// The bond listener is attached before displayBondDevice, so when the stored flag
			// changes the toggle there, onBondSelectionChanged writes the displayed name, address
			// and flag back to ConfigFile.
			mBluetoothBondBtn
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton btn,
								boolean isChecked) {
							onBondSelectionChanged(isChecked);
						}
					});
			displayBondDevice();

			mSvpnTunnelBtn = (ToggleButton) findViewById(R.id.home_svpn_tunnel_toggle);
			// Each toggle is given its saved state before its listener is attached, so the initial
			// setChecked writes nothing back to the preferences.
			mSvpnTunnelBtn.setChecked(mSvpnTunnel);
			mSvpnTunnelBtn
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton btn,
								boolean isChecked) {
							// Setting the same checked state again is a no-op for a
							// CompoundButton, so this does not call the listener a second time.
							mSvpnTunnelBtn.setChecked(isChecked);
							updateSvpnTunnel(isChecked);
						}
					});

			mCardDetailBtn = (ToggleButton) findViewById(R.id.home_card_detail_toggle);
			mCardDetailBtn.setChecked(mCardDetail);
			mCardDetailBtn
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton btn,
								boolean isChecked) {
							mCardDetailBtn.setChecked(isChecked);
							updateCardDetail(isChecked);
						}
					});

			mShowTransactionBtn = (ToggleButton) findViewById(R.id.home_show_transaction_toggle);
			mShowTransactionBtn.setChecked(mShowTransaction);
			mShowTransactionBtn
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton btn,
								boolean isChecked) {
							mShowTransactionBtn.setChecked(isChecked);
							updateShowTransaction(isChecked);
						}
					});

			mCheckLogBtn = (Button) findViewById(R.id.home_check_log_btn);
			mCheckLogBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					switch (view.getId()) {
					case R.id.home_check_log_btn:
						BaseActivity.forwardTo(ConfigureActivity.this,
								LogActivity.class);
						break;
					default:
						break;
					}
				}
			});

			// Decides between starting a check and reporting one in progress, based on
			// isCheckingUpdate, which only processMessage changes.
			mVersionUpdateBtn = (Button) findViewById(R.id.home_version_update_btn);
			mVersionUpdateBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					switch (view.getId()) {
					case R.id.home_version_update_btn:
						if(isCheckingUpdate) {
							sendMessage(MSG_IS_UPDATING);
						} else {
							sendMessage(MSG_START_CHECK_UPDATE);
						}
						break;
					default:
						break;
					}
				}
			});

			mTestRegisterBtn = (Button) findViewById(R.id.home_test_register_toggle);
			// Matches the rule that updateProtocolValue applies again at the end of setup: the
			// test register button is usable only under protocol beta02.
			if (ModeSelector.inProtocolBeta02()) {
				mTestRegisterBtn.setBackgroundResource(R.drawable.home_select_blue_btn);
				mTestRegisterBtn.setEnabled(true);
			} else {
				mTestRegisterBtn.setBackgroundResource(R.drawable.home_test_recharge_unchecked);
				mTestRegisterBtn.setEnabled(false);
			}
			mTestRegisterBtn
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							switch (view.getId()) {
							case R.id.home_test_register_toggle:
								// Shows the user name when already registered, then clears the
								// Bluetooth bond before opening the register page.
								if (GoetcApp.getInstance().getRegistered()) {
									GoetcApp.showToast(GoetcApp.getInstance()
											.gUserInformation().getUserName() + "");
								}
								onBondSelectionChanged(false);
								SessionActivity.enterRegisterPage(
										ConfigureActivity.this, true);
								break;
							default:
								break;
							}
						}
					});

			// Test mode always starts off when the screen is built, so the loop and delay fields
			// start disabled.
			mTestMode = false;
			mTestModeBtn = (ToggleButton) findViewById(R.id.home_test_recharge_toggle);
			mTestModeBtn.setChecked(mTestMode);
			mTestModeBtn
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton btn,
								boolean isChecked) {
							mTestMode = isChecked;
							mTestModeBtn.setChecked(isChecked);
							updateTestState();
							// Turning test mode on resets the TestRecharge state before any test
							// run; turning it off leaves that state as it is.
							if (mTestMode) {
								TestRecharge.resetTestRecharge();
							}
						}
					});

			mTestLoopEdit = (EditText) findViewById(R.id.home_test_loop_edit);
			mTestLoopEdit.setText(String.valueOf(mTestLoopValue));
			mTestLoopEdit.setInputType(InputType.TYPE_CLASS_PHONE);
			mTestLoopTxt = (TextView) findViewById(R.id.home_test_loop_title);

			mTestDelayEdit = (EditText) findViewById(R.id.home_test_delay_edit);
			mTestDelayEdit.setText(String.valueOf(mTestDelayValue));
			mTestDelayEdit.setInputType(InputType.TYPE_CLASS_PHONE);
			mTestDelayTxt = (TextView) findViewById(R.id.home_test_delay_title);
			// Applies enabled state and colours to the loop and delay fields now that all four
			// views have been found.
			updateTestState();

			mRegisterUseSpiBtn = (ToggleButton) findViewById(R.id.home_register_use_spi_toggle);
			mRegisterUseSpiBtn.setChecked(mRegisterUseSpi);
			mRegisterUseSpiBtn
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton btn,
								boolean isChecked) {
							mRegisterUseSpiBtn.setChecked(isChecked);
							updateRegisterUseSpi(isChecked);
						}
					});

			mRegisterUseSvpnBtn = (ToggleButton) findViewById(R.id.home_register_use_svpn_toggle);
			mRegisterUseSvpnBtn.setChecked(mRegisterUseSvpn);
			mRegisterUseSvpnBtn
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton btn,
								boolean isChecked) {
							mRegisterUseSvpnBtn.setChecked(isChecked);
							updateRegisterUseSvpn(isChecked);
						}
					});

			mRegisterBtn = (ToggleButton) findViewById(R.id.home_register_toggle);
			mRegisterBtn.setChecked(mRegister);
			mRegisterBtn
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton btn,
								boolean isChecked) {
							mRegisterBtn.setChecked(isChecked);
							updateRegister(isChecked);
							// Re-applies the dependent rules each time the register switch
							// changes; turning it on also forces the SPI and SVPN toggles on, and
							// their listeners save true.
							updateRegisterState();
						}
					});

			// Sets the initial bond and row visibility from the loaded mRegister value.
			updateRegisterState();

			// Must run last, after every toggle it touches has been found; it also saves the
			// protocol again, and because the listeners are already attached, any
			// setChecked(false) it makes is saved as false by those listeners.
			updateProtocolValue(mProtocolValue);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Leaves the title unchanged if the layout has no title view; any exception is swallowed.
	 */
	protected void setTopBarTitle(String s) {
		try {
			TextView market_title = (TextView) findViewById(R.id.market_title);
			if (market_title != null) {
				market_title.setText(s);
			}
		} catch (Exception e) {
		}

	}

	private void setTopBarIcon() {
		Button market_home_icon = (Button) findViewById(R.id.market_home_icon);
		Button market_back_icon = (Button) findViewById(R.id.market_back_icon);

		market_back_icon.setVisibility(View.GONE);

		if (market_home_icon != null) {
			market_home_icon.setVisibility(View.GONE);
		}

		if (market_back_icon != null) {
			market_back_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int id = v.getId();
					switch (id) {
					case R.id.market_back_icon:
						break;
					default:
						break;
					}
				}

			});
		}

	}

	/**
	 * Keeps the toggle, the stored ConfigFile bond and the label colours in step; the name and
	 * address come from the text views, so they are whatever displayBondDevice last showed.
	 */
	private void onBondSelectionChanged(boolean isChecked) {
		mBluetoothBondBtn.setChecked(isChecked);

		String name = mBlueNameEdit.getText().toString();
		String addr = mBlueAddrEdit.getText().toString();
		if (isChecked) {
			ConfigFile.setBondDevice(name, addr, true);
		} else {
			ConfigFile.setBondDevice(name, addr, false);
		}
		updateBondState(isChecked);
		XDebug.print("setBondDevice: " + name + ", " + addr + ", " + isChecked);
	}

	/**
	 * These defaults give the statics their starting values and are the fallbacks loadPref uses
	 * when a key is missing from the store.
	 */
	private static int defaultVibratorValue() {
		return 13;
	}

	private static int defaultEchoCountValue() {
		return 10;
	}

	private static int defaultProtocolValue() {
		return 2;
	}

	private static boolean defaultRegisterValue() {
		return false;
	}

	private static boolean defaultRegisterUseSpiValue() {
		return true;
	}

	private static boolean defaultSvpnTunnelValue() {
		return false;
	}

	private static boolean defaultCardDetailValue() {
		return false;
	}

	private static boolean defaultShowTransactionValue() {
		return false;
	}

	private static int defaultTestLoopValue() {
		return 2;
	}

	private static int defaultTestDelayValue() {
		return 2000;
	}

	/**
	 * Fixed timeouts in seconds: 2 * 60 gives 120 seconds here, the next gives 60 and the one
	 * after that gives 30.
	 */
	public static int getTransferAccountTimeoutSecond() {
		return 2 * 60;
	}

	public static int getSatisfyPageTimeoutSecond() {
		return 1 * 60;
	}

	public static int getWebConnectTimeoutSecond() {
		return 30;
	}

	/**
	 * Only the fields' enabled state and colours follow mTestMode; the saved loop and delay values
	 * are not touched.
	 */
	private void updateTestState() {
		mTestLoopEdit.setEnabled(mTestMode);
		mTestDelayEdit.setEnabled(mTestMode);
		if (mTestMode) {
			mTestLoopEdit.setTextColor(colorBlack());
			mTestLoopTxt.setTextColor(colorBlack());
			mTestDelayEdit.setTextColor(colorBlack());
			mTestDelayTxt.setTextColor(colorBlack());
		} else {
			mTestLoopEdit.setTextColor(colorTextGray());
			mTestLoopTxt.setTextColor(colorTextGray());
			mTestDelayEdit.setTextColor(colorTextGray());
			mTestDelayTxt.setTextColor(colorTextGray());
		}
	}

	private void updateBondState(boolean isBond) {
		if (isBond) {
			mBlueNameTitle.setTextColor(colorBlack());
			mBlueNameEdit.setTextColor(colorBlack());
			mBlueAddrTitle.setTextColor(colorBlack());
			mBlueAddrEdit.setTextColor(colorBlack());
		} else {
			mBlueNameTitle.setTextColor(colorTextGray());
			mBlueNameEdit.setTextColor(colorTextGray());
			mBlueAddrTitle.setTextColor(colorTextGray());
			mBlueAddrEdit.setTextColor(colorTextGray());
		}
	}

	/**
	 * ConfigFile fills the array in place and returns the bond flag; a null name or address leaves
	 * the matching text view unchanged.
	 */
	private void displayBondDevice() {
		String[] DeviceInfo = new String[2];
		boolean isBond = ConfigFile.getBondDeviceInfo(DeviceInfo);
		if (DeviceInfo[0] != null)
			mBlueNameEdit.setText(DeviceInfo[0]);
		if (DeviceInfo[1] != null)
			mBlueAddrEdit.setText(DeviceInfo[1]);

		mBluetoothBondBtn.setChecked(isBond);

		updateBondState(isBond);
	}

	/**
	 * Reads only the stored flag; the name and address it also fills are discarded.
	 */
	public static boolean getBondFlag() {
		String[] DeviceInfo = new String[2];
		boolean isBond = ConfigFile.getBondDeviceInfo(DeviceInfo);
		return isBond;
	}

	/**
	 * Writes the stored name and address back unchanged with the new flag; an entry that comes
	 * back null is passed on as null.
	 */
	public static void setBondFlag(boolean flag) {
		String[] DeviceInfo = new String[2];
		ConfigFile.getBondDeviceInfo(DeviceInfo);
		String name = null;
		String addr = null;
		if (DeviceInfo[0] != null)
			name = DeviceInfo[0];
		if (DeviceInfo[1] != null)
			addr = DeviceInfo[1];
		ConfigFile.setBondDevice(name, addr, flag);
	}

	/**
	 * The left button leaves without reading the text fields, but toggle and radio changes are
	 * already saved because their listeners save at once.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_bottom_left:
			exitToHome();
			break;
		case R.id.btn_bottom_right: {
			// Each text field is parsed and range-checked on its own, and a value that fails its
			// check is simply not saved while the others still are.
			String echo = mEchoCountEdit.getText().toString();
			mEchoCountEdit.clearFocus();
			int echoCount = XData.str_to_int(echo);
			// Only a positive echo count is kept; a result of 0 or below leaves the previous value
			// in place.
			if (echoCount > 0) {
				updateEchoCountValue(echoCount);
			}

			String net = mAlipayNetworkEdit.getText().toString();
			mAlipayNetworkEdit.clearFocus();
			// A valid network string is saved, and the URLs are then recomputed at once; the new
			// string only affects them when the network type is 0.
			if (XData.strValid(net)) {
				updateAlipayNetworkValue(net);
				updateAlipayNetworkState();
			}

			String loops = mTestLoopEdit.getText().toString();
			mTestLoopEdit.clearFocus();
			int loop = XData.str_to_int(loops);
			// Loop and delay must each lie between 1 and 99999; for example "100000" or "0" is
			// dropped and the old value stays.
			if (loop > 0 && loop < 100000) {
				updateTestLoopValue(loop);
			}

			String delays = mTestDelayEdit.getText().toString();
			mTestDelayEdit.clearFocus();
			int delay = XData.str_to_int(delays);
			if (delay > 0 && delay < 100000) {
				updateTestDelayValue(delay);
			}

			exitToHome();
		}
			break;
		default:
			break;
		}
	}

	private static ExDevice exDevice() {
		return GoetcApp.getInstance().gExDevice();
	}

	/**
	 * Updates the static value, the live device if one exists, and the stored integer form that
	 * loadPref turns back into the enum.
	 */
	public static void updateDeviceType(ExDeviceType.DeviceType devtype) {
		mDeviceType = devtype;
		if (exDevice() != null) {
			exDevice().setDeviceType(devtype);
		}
		mSharedPref.updateInt("iDeviceType",
				ExDeviceType.NameToInt(devtype));
	}

	private void updateVibratorValue(int vi) {
		mVibratorValue = vi;
		mSharedPref.updateInt("VibratorValue", vi);
	}

	private void updateEchoCountValue(int echo) {
		mEchoCountValue = echo;
		mSharedPref.updateInt("EchoCountValue", echo);
	}

	/**
	 * Saves the value first, then applies the UI rules; values other than 1 and 2 save but enable
	 * or disable none of the toggles.
	 */
	private void updateProtocolValue(int i) {
		mProtocolValue = i;
		mSharedPref.updateInt("ProtocolValue", i);

		// Protocol 1 turns off and locks every feature toggle and calls disableAlipayMode, which
		// saves false without refreshing the payment radios.
		if (mProtocolValue == 1) {
			mRegisterBtn.setChecked(false);
			mRegisterBtn.setEnabled(false);
			mRegisterUseSpiBtn.setChecked(false);
			mRegisterUseSpiBtn.setEnabled(false);
			mRegisterUseSvpnBtn.setChecked(false);
			mRegisterUseSvpnBtn.setEnabled(false);
			mSvpnTunnelBtn.setChecked(false);
			mSvpnTunnelBtn.setEnabled(false);
			mCardDetailBtn.setChecked(false);
			mCardDetailBtn.setEnabled(false);
			mShowTransactionBtn.setChecked(false);
			mShowTransactionBtn.setEnabled(false);
			mTestModeBtn.setChecked(false);
			mTestModeBtn.setEnabled(false);
			disableAlipayMode();
		}

		if (mProtocolValue == 2) {
			// Protocol 2 unlocks the toggles but still unchecks test mode, so selecting it through
			// the spinner also ends test mode.
			mTestModeBtn.setChecked(false);
			mRegisterBtn.setEnabled(true);
			mRegisterUseSpiBtn.setEnabled(true);
			mRegisterUseSvpnBtn.setEnabled(true);
			mSvpnTunnelBtn.setEnabled(true);
			mCardDetailBtn.setEnabled(true);
			mShowTransactionBtn.setEnabled(true);
			mTestModeBtn.setEnabled(true);
		}

		if (mProtocolValue == 2) {
			mTestRegisterBtn.setBackgroundResource(R.drawable.home_select_blue_btn);
			mTestRegisterBtn.setEnabled(true);
		} else {
			mTestRegisterBtn.setBackgroundResource(R.drawable.home_test_recharge_unchecked);
			mTestRegisterBtn.setEnabled(false);
		}
	}

	/**
	 * Each setter below updates its static field and then stores it under the key that loadPref
	 * reads; renaming a key here without changing it there would drop the saved value.
	 */
	private void updateRegister(Boolean b) {
		mRegister = b;
		mSharedPref.updateBoolean("Register", b);
	}

	private void updateRegisterUseSpi(Boolean b) {
		mRegisterUseSpi = b;
		mSharedPref.updateBoolean("RegisterUseSpi", b);
	}

	private void updateRegisterUseSvpn(Boolean b) {
		mRegisterUseSvpn = b;
		mSharedPref.updateBoolean("RegisterUseSvpn", b);
	}

	/**
	 * Looks up the device-type row, bond layout and separator on each call; none of these are
	 * hidden here, so once shown they stay visible.
	 */
	private void updateRegisterState() {
		TableRow device_type_title_tablerow = (TableRow) findViewById(R.id.device_type_title_tablerow);
		RelativeLayout home_bluetooth_bond_layout = (RelativeLayout) findViewById(R.id.home_bluetooth_bond_layout);
		View home_bluetooth_bond_seperator_line = findViewById(R.id.home_bluetooth_bond_seperator_line);

		// While registering, the SPI and SVPN toggles are forced on and the bond toggle is locked.
		if (mRegister) {
			mRegisterUseSpiBtn.setChecked(true);
			mRegisterUseSpiBtn.setEnabled(true);
			mRegisterUseSvpnBtn.setChecked(true);
			mRegisterUseSvpnBtn.setEnabled(true);
			mBluetoothBondBtn.setEnabled(false);
		} else {
			mBluetoothBondBtn.setEnabled(true);

			device_type_title_tablerow.setVisibility(View.VISIBLE);
			home_bluetooth_bond_layout.setVisibility(View.VISIBLE);
			home_bluetooth_bond_seperator_line.setVisibility(View.VISIBLE);
		}
	}

	private void updateSvpnTunnel(Boolean b) {
		mSvpnTunnel = b;
		mSharedPref.updateBoolean("SvpnTunnel", b);
	}

	private void updateCardDetail(Boolean b) {
		mCardDetail = b;
		mSharedPref.updateBoolean("CardDetail", b);
	}

	private void updateShowTransaction(Boolean b) {
		mShowTransaction = b;
		mSharedPref.updateBoolean("ShowTransaction", b);
	}

	public static void updateTestLoopValue(int loop) {
		mTestLoopValue = loop;
		mSharedPref.updateInt("TestLoopValue", loop);
	}

	private void updateTestDelayValue(int delay) {
		mTestDelayValue = delay;
		mSharedPref.updateInt("TestDelayValue", delay);
	}

	public static ExDeviceType.DeviceType getDeviceType() {
		return mDeviceType;
	}

	public static int getVibratorValue() {
		return mVibratorValue;
	}

	public static int getEchoCountValue() {
		return mEchoCountValue;
	}

	/**
	 * Turns the stored number into the enum; anything other than 2 falls back to BETA_01.
	 */
	public static ModeSelector.ProtocolVersion getProtocolValue() {
		return mProtocolValue == 1 ? ModeSelector.ProtocolVersion.BETA_01
				: mProtocolValue == 2 ? ModeSelector.ProtocolVersion.BETA_02
						: ModeSelector.ProtocolVersion.BETA_01;
	}

	public static boolean getRegister() {
		return mRegister;
	}

	public static boolean getRegisterUseSpi() {
		return mRegisterUseSpi;
	}

	public static boolean getRegisterUseSvpn() {
		return mRegisterUseSvpn;
	}

	public static boolean getSvpnTunnel() {
		return mSvpnTunnel;
	}

	public static boolean getCardDetail() {
		return mCardDetail;
	}

	public static boolean getShowTransaction() {
		return mShowTransaction;
	}

	public static int getTestLoopValue() {
		return mTestLoopValue;
	}

	public static int getTestDelayValue() {
		return mTestDelayValue;
	}

	public static boolean getTestMode() {
		return mTestMode;
	}

	/**
	 * Lets other code change test mode without the screen; the toggle only reflects it the next
	 * time the screen is built, and then it is reset to false.
	 */
	public static void setTestMode(boolean b) {
		mTestMode = b;
	}

	public static boolean getAlipayMode() {
		return mAlipayMode;
	}

	/**
	 * Static, so it can run without the screen's views; it changes only the stored flag.
	 */
	protected static void disableAlipayMode() {
		updateAlipayMode(false);
	}

	private static boolean defaultAlipayMode() {
		return false;
	}

	private static int defaultAlipayNetworkType() {
		return 0;
	}

	private static String defaultAlipayNetworkValue() {
		return "recharge.example";
	}

	public static String getHomeNetworkUrl() {
		return "http://recharge.example/ws";
	}

	public static String getNetworkOutterUrl() {
		return ModeSelector.inProtocolBeta01() ? ("http://" + mOutterUrl + "/service")
				: ModeSelector.inProtocolBeta02() ? ("http://" + mOutterUrl + "/ws")
				: ("http://" + mOutterUrl + "/ws");
	}

	/**
	 * Same shape as getNetworkOutterUrl but built from mInnerUrl, which differs only for network
	 * type 2 with the SVPN tunnel on.
	 */
	public static String getNetworkBaseUrl() {
		return ModeSelector.inProtocolBeta01() ? ("http://" + mInnerUrl + "/service")
				: ModeSelector.inProtocolBeta02() ? ("http://" + mInnerUrl + "/ws")
				: ("http://" + mInnerUrl + "/ws");
	}

	private static String getOutterUrlGtk() {
		// The host can be overridden with the system property "gtk.url"; otherwise the literal
		// default is used.
		return System.getProperty("gtk.url", "203.0.113.10:8080");
	}

	// the private address is only reachable through the SVPN tunnel
	private static String getInnerUrlGtk() {
		// mSvpnTunnel is read only when updateAlipayUrl runs, so changing the tunnel toggle does
		// not move the inner address until the URLs are derived again.
		return getSvpnTunnel() ? System.getProperty("gtk.tunnel.url", "192.168.0.247:8080") : getOutterUrlGtk();
	}

	/**
	 * Does nothing unless the protocol is beta02 and mAlipayMode is off; it then picks the network
	 * type from the current card number.
	 */
	public static void autoSetNetworkType() {
		if (!ModeSelector.inProtocolBeta02() || getAlipayMode()) {
			return ;
		}

		String cardId = GoetcApp.getInstance().gUserInformation().getCardNo();
		// A card of the gtk kind selects type 2 and a test card selects type 1; any other card
		// returns early, leaving the type and URLs as they were.
		if (CardDictionary.isCardGtk(cardId)) {
			updateAlipayNetworkType(2);
		} else if (CardDictionary.isCardTest(cardId)) {
			updateAlipayNetworkType(1);
		} else {
			return ;
		}
		updateAlipayUrl();
	}

	/**
	 * Derives both hosts from the current statics; mAlipayMode is not checked here, so the
	 * selected type takes effect whether the mode is on or not.
	 */
	private static void updateAlipayUrl() {
		// Under isZhongYuanTong both hosts are fixed to ALIPAY_URL_SHENZHEN, whatever type is
		// stored.
		if(ModeSelector.isZhongYuanTong()) {
			mOutterUrl = ALIPAY_URL_SHENZHEN;
			mInnerUrl = ALIPAY_URL_SHENZHEN;
		} else {
			if (mAlipayNetworkType == 0) {
				mOutterUrl = mAlipayNetworkValue;
				mInnerUrl = mAlipayNetworkValue;
			} else if (mAlipayNetworkType == 1) {
				mOutterUrl = ALIPAY_URL_SHENZHEN;
				mInnerUrl = ALIPAY_URL_SHENZHEN;
			} else if (mAlipayNetworkType == 2) {
				mOutterUrl = getOutterUrlGtk();
				mInnerUrl = getInnerUrlGtk();
			} else {
				mOutterUrl = mAlipayNetworkValue;
				mInnerUrl = mAlipayNetworkValue;
			}
		}
		XDebug.print("mOutterUrl=" + mOutterUrl);
		XDebug.print("mInnerUrl=" + mInnerUrl);
	}

	/**
	 * Finds the views through the passed activity. The radios get their initial state before the
	 * group listener is attached, so it is not saved again, and the edit box must exist before
	 * updateAlipayNetworkState, which uses it.
	 */
	public void createAlipayView(Activity act) {
		mAlipayModeBtn = (ToggleButton) act
				.findViewById(R.id.home_alipay_mode_toggle);
		mAlipayModeBtn.setChecked(mAlipayMode);
		mAlipayModeBtn
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton btn,
							boolean isChecked) {
						mAlipayModeBtn.setChecked(isChecked);
						// Saves the new mode, then refreshes the radios, the edit box and the
						// derived URLs.
						updateAlipayMode(isChecked);
						updateAlipayNetworkState();
					}
				});

		mRadioGroupAlipayNetwork = (RadioGroup) act
				.findViewById(R.id.RadioGroupAlipayNetwork);
		mRadioAlipayNetwork0 = (RadioButton) act
				.findViewById(R.id.radioAlipayNetwork0);
		mRadioAlipayNetwork1 = (RadioButton) act
				.findViewById(R.id.radioAlipayNetwork1);
		mRadioAlipayNetwork2 = (RadioButton) act
				.findViewById(R.id.radioAlipayNetwork2);
		setDefaultAlipayNetworkRadio();
		setAlipayNetworkRadioListener();

		mAlipayNetworkEdit = (EditText) act.findViewById(R.id.home_network_edit);
		mAlipayNetworkEdit.setText(String.valueOf(mAlipayNetworkValue));
		updateAlipayNetworkState();

		mAlipayNetworkLayout = (RelativeLayout) act.findViewById(R.id.home_alipay_network_layout);
	}

	/**
	 * Resets all three labels to dark gray, then checks and highlights the stored type; a type
	 * outside 0..2 leaves no radio checked.
	 */
	private void setDefaultAlipayNetworkRadio() {
		int n = mAlipayNetworkType;
		mRadioAlipayNetwork0.setTextColor(colorDarkGray());
		mRadioAlipayNetwork1.setTextColor(colorDarkGray());
		mRadioAlipayNetwork2.setTextColor(colorDarkGray());
		if (n == 0) {
			mRadioAlipayNetwork0.setChecked(true);
			mRadioAlipayNetwork0.setTextColor(colorDarkBlue());
		} else if (n == 1) {
			mRadioAlipayNetwork1.setChecked(true);
			mRadioAlipayNetwork1.setTextColor(colorDarkBlue());
		} else if (n == 2) {
			mRadioAlipayNetwork2.setChecked(true);
			mRadioAlipayNetwork2.setTextColor(colorDarkBlue());
		}
	}

	/**
	 * An id that matches none of the three radios falls back to type 0; the choice is saved and
	 * the URLs are recomputed at once.
	 */
	private void setAlipayNetworkRadioListener() {
		mRadioGroupAlipayNetwork
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						int n = 0;
						if (checkedId == mRadioAlipayNetwork0.getId()) {
							n = 0;
						} else if (checkedId == mRadioAlipayNetwork1.getId()) {
							n = 1;
						} else if (checkedId == mRadioAlipayNetwork2.getId()) {
							n = 2;
						}
						updateAlipayNetworkType(n);
						updateAlipayNetworkState();
					}
				});
	}

	/**
	 * Under isZhongYuanTong only the URLs are recomputed and the controls are left alone;
	 * otherwise the controls are first enabled or disabled to follow mAlipayMode.
	 */
	protected void updateAlipayNetworkState() {
		if(ModeSelector.isZhongYuanTong()) {
			updateAlipayUrl();
		} else {
			mRadioAlipayNetwork0.setEnabled(mAlipayMode);
			mRadioAlipayNetwork1.setEnabled(mAlipayMode);
			mRadioAlipayNetwork2.setEnabled(mAlipayMode);
			mAlipayNetworkEdit.setEnabled(mAlipayMode);

			if (mAlipayMode) {
				setDefaultAlipayNetworkRadio();
				mAlipayNetworkEdit.setTextColor(colorDarkGray());
				mAlipayNetworkEdit.setBackgroundResource(R.drawable.home_network_edit_enable);
			} else {
				// With the mode off, every radio is unchecked and grayed, but mAlipayNetworkType
				// keeps its stored value.
				mRadioAlipayNetwork0.setChecked(false);
				mRadioAlipayNetwork1.setChecked(false);
				mRadioAlipayNetwork2.setChecked(false);
				mRadioAlipayNetwork0.setTextColor(colorDarkGray());
				mRadioAlipayNetwork1.setTextColor(colorDarkGray());
				mRadioAlipayNetwork2.setTextColor(colorDarkGray());
				mAlipayNetworkEdit.setTextColor(colorTextGray());
				mAlipayNetworkEdit.setBackgroundResource(R.drawable.home_network_edit_disable);
			}

			// only the custom network type takes the address from the edit box
			if (mAlipayNetworkType != 0) {
				mAlipayNetworkEdit.setEnabled(false);
				mAlipayNetworkEdit.setTextColor(colorDarkGray());
				mAlipayNetworkEdit.setBackgroundResource(R.drawable.home_network_edit_disable);
			}
			// Runs after every UI change here, so the hosts always match the current mode, type
			// and value.
			updateAlipayUrl();
		}
	}

	/**
	 * The null check lets this run before loadPref; the static value still changes, but it is not
	 * saved.
	 */
	protected void updateAlipayNetworkValue(String net) {
		mAlipayNetworkValue = net;
		if (mSharedPref != null) {
			mSharedPref.updateString("AlipayNetworkValue", net);
		}
	}

	private static void updateAlipayMode(Boolean b) {
		mAlipayMode = b;
		if (mSharedPref != null) {
			mSharedPref.updateBoolean("AlipayMode", b);
		}
	}

	private static void updateAlipayNetworkType(int n) {
		mAlipayNetworkType = n;
		if (mSharedPref != null) {
			mSharedPref.updateInt("AlipayNetworkType", n);
		}
	}

	/**
	 * The label prefix depends on isZhongYuanTong; if the package info cannot be found, the
	 * version text is hidden instead.
	 */
	private void showPackageInfo() {
		try {
			String pkgName = getPackageName();
			try {
				PackageInfo pkgInfo = this.getPackageManager().getPackageInfo(pkgName, 0);
				if(ModeSelector.isZhongYuanTong()){
					mVersionText.setText("版本信息 ：中原通 V" + pkgInfo.versionName);
				} else {
					mVersionText.setText("版本信息 ：金易行 V" + pkgInfo.versionName);
				}
			} catch (PackageManager.NameNotFoundException e) {
				mVersionText.setVisibility(View.INVISIBLE);
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finishing after starting the home page removes this screen from the back stack.
	 */
	protected void exitToHome() {
		Intent intent = new Intent(this, HomePageActivity.class);
		startActivity(intent);
		finish();
	}

	protected int colorDarkGray() {
		return getResources().getColor(R.color.text_dark_gray);
	}

	protected int colorDarkBlue() {
		return getResources().getColor(R.color.text_dark_blue);
	}

	protected int colorBlack() {
		return getResources().getColor(R.color.black);
	}

	protected int colorTextGray() {
		return getResources().getColor(R.color.text_gray);
	}

    /**
     * Creates a fresh VersionManager that returns to this screen, then runs checkUpdate off the
     * main thread and reports the result through toUpdate and MSG_CHECK_UPDATE_FINISH.
     */
    private void doCheckUpdate() {
        versionManager = new VersionManager(this);
        versionManager.setExitToPage(ConfigureActivity.class);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The result is stored before the message is sent, so processMessage reads the
                    // value of this check.
                    if(versionManager == null) toUpdate = false;
                    else toUpdate = versionManager.checkUpdate();

                    sendMessage(MSG_CHECK_UPDATE_FINISH);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

	/**
	 * Static, so other code can load the settings without opening the screen; any exception is
	 * printed and the fields not yet loaded keep their previous values.
	 */
	public static void loadPref(Context context) {
		try {
			mSharedPref = new XPreference(context, Context.MODE_PRIVATE, "GV_PREF");
			mAlipayMode = mSharedPref.loadBoolean("AlipayMode", defaultAlipayMode());
			mAlipayNetworkType = mSharedPref.loadInt("AlipayNetworkType", defaultAlipayNetworkType());
			mAlipayNetworkValue = mSharedPref.loadString("AlipayNetworkValue", defaultAlipayNetworkValue());

			// Derives mOutterUrl and mInnerUrl from the three payment values just loaded.
			updateAlipayUrl();

			// The device type is stored as an integer: the default enum is turned into its integer
			// for the fallback, and the loaded integer is turned back into the enum.
			int dfl_devtype = ExDeviceType.NameToInt(ExDeviceType.defaultDeviceType());
			int iDeviceType = mSharedPref.loadInt("iDeviceType", dfl_devtype);
			mDeviceType = ExDeviceType.IntToName(iDeviceType);

			mVibratorValue = mSharedPref.loadInt("VibratorValue", defaultVibratorValue());
			mEchoCountValue = mSharedPref.loadInt("EchoCountValue", defaultEchoCountValue());
			// the protocol is always reset to the default, not loaded
			mProtocolValue = defaultProtocolValue();
			mRegister = mSharedPref.loadBoolean("Register", defaultRegisterValue());
			mRegisterUseSpi = mSharedPref.loadBoolean("RegisterUseSpi", defaultRegisterUseSpiValue());
			mRegisterUseSvpn = mSharedPref.loadBoolean("RegisterUseSvpn", defaultRegisterValue());
			mSvpnTunnel = mSharedPref.loadBoolean("SvpnTunnel", defaultSvpnTunnelValue());
			mCardDetail = mSharedPref.loadBoolean("CardDetail", defaultCardDetailValue());
			mShowTransaction = mSharedPref.loadBoolean("ShowTransaction", defaultShowTransactionValue());
			mTestLoopValue = mSharedPref.loadInt("TestLoopValue", defaultTestLoopValue());
			mTestDelayValue = mSharedPref.loadInt("TestDelayValue", defaultTestDelayValue());

			// Prints the store's contents for debugging after all keys are read.
			mSharedPref.printVariables();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles the codes sent by the update button and the worker thread, and keeps
	 * isCheckingUpdate true from the start of a check until its finish message arrives.
	 */
	@Override
	protected void processMessage(int msg) {
		switch (msg) {
		case MSG_START_CHECK_UPDATE:
			isCheckingUpdate = true;
			doCheckUpdate();
			break;
		case MSG_CHECK_UPDATE_FINISH:
			isCheckingUpdate = false;
			// A toast appears only when no update is found; when toUpdate is true, this handler
			// shows nothing.
			if (!toUpdate) {
				GoetcApp.showToast("当前已是最新版本");
			}
			break;
		case MSG_IS_UPDATING:
			GoetcApp.showToast("正在检测更新");
			break;
		default:
			break;
		}

	}

}
