package etc.obu.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import etc.obu.activity.SessionActivity;
import etc.obu.goetc.R;

@RunWith(RobolectricTestRunner.class)
public class RegistrationRulesTest {
    private static final String CARD = "00000000000000000031", PLATE = "赣A12345", ID = "360101199001011234";

    /** Manual registration: card number 20, plate present (at most 10: the field's limit), id number 18. */
    @Test
    public void manualInputIsCheckedByLength() {
        assertEquals("请输入20位卡号", manual("", PLATE, ID));
        assertEquals("请输入20位卡号", manual(CARD.substring(1), PLATE, ID));
        assertEquals("请检查车牌号", manual(CARD, "", ID));
        assertEquals("请输入18位证件号", manual(CARD, PLATE, ID.substring(1)));
        assertEquals("请输入18位证件号", manual(CARD, PLATE, ""));
        assertEquals(null, manual(CARD, PLATE, ID));
    }

    /** The entry page's manual choice: the id number field starts empty and takes the user's own. */
    @Test
    public void theEntryPageTakesTheUsersOwnIdNumber() {
        assertEquals("请输入18位证件号", manual(RegisterEnterActiviy.class, CARD, PLATE, null));
        assertEquals(null, manual(RegisterEnterActiviy.class, CARD, PLATE, ID));
        assertEquals(ID, SessionActivity.gUserInformation().getCertNo());
    }

    private static String manual(String card, String plate, String id) {
        return manual(RegisterManualActiviy.class, card, plate, id);
    }

    /** The toast shown, or null when the input is taken and the certify page starts; a null id is left as shown. */
    private static String manual(Class<? extends Activity> cls, String card, String plate, String id) {
        Activity page = Robolectric.buildActivity(cls).setup().get();
        SessionActivity.gUserInformation().setRegType("MANUAL");
        ((EditText) page.findViewById(R.id.register_card_no_edit)).setText(card);
        ((EditText) page.findViewById(R.id.register_plate_no_edit)).setText(plate);
        EditText idEdit = page.findViewById(R.id.register_cert_no_edit);
        if (id != null) {
            assertTrue(idEdit.isEnabled()); // the user can type it
            idEdit.setText(id);
        }
        ShadowToast.reset();
        page.findViewById(R.id.btn_bottom_right).performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        if (next == null) return ShadowToast.getTextOfLatestToast();
        assertEquals(RegisterCertifyActiviy.class.getName(), next.getComponent().getClassName());
        assertEquals(CARD, SessionActivity.gUserInformation().getCardNo());
        return null;
    }

    /** SMS registration: a mobile number of 8 to 12 single-byte characters, an SMS code of 6. */
    @Test
    public void mobileNumberAndSmsCodeAreCheckedByLength() {
        for (String no : new String[] {null, "", "1380013", "1380013800001", "１３８００１３８０００"})
            assertFalse(no, RegisterCertifyActiviy.isMobileNo(no));
        for (String no : new String[] {"13800138", "138001380000"})
            assertTrue(no, RegisterCertifyActiviy.isMobileNo(no));
        assertTrue(RegisterCertifyActiviy.isSmsCode("123456"));
        assertFalse(RegisterCertifyActiviy.isSmsCode("12345"));
        assertFalse(RegisterCertifyActiviy.isSmsCode("1234567"));
    }
}
