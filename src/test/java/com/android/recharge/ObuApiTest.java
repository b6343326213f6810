package com.android.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ObuStandIn;
import standin.Pboc;
import tw.com.prolific.driver.pl2303.PL2303Driver;

/** The rules the card jobs rest on, over the PL2303 cable as PL2303HXDInterface joins it. */
@RunWith(RobolectricTestRunner.class)
public class ObuApiTest {
    private boolean staleReplies, noise;

    /** An OBU whose line can carry, before each reply, a stale reply with another sequence number. */
    private final ObuStandIn obu = new ObuStandIn(null) {
        @Override
        public synchronized void receive(byte[] b, int off, int len, Sink replyTo) {
            super.receive(b, off, len, (r, o, l) -> {
                if (staleReplies && (r[o + 1] & 0x80) != 0) {
                    byte[] stale = frames((r[o + 1] & 0x7F) + 1, 0, Pboc.hex("FFFFFFFFFFFFFFFF"), 248)[0];
                    replyTo.send(stale, 0, stale.length);
                }
                if (noise && l > 6) { // a data bit flipped on the line; the BCC is the OBU's
                    r = r.clone();
                    r[o + 5] ^= 1;
                }
                replyTo.send(r, o, l);
            });
        }
    };

    @Before
    public void plugIn() {
        PL2303Driver.peer = obu;
        PL2303HXDInterface.OpenDevice(RuntimeEnvironment.getApplication());
        assertTrue(PL2303HXDInterface.ResumeDevice1() && PL2303HXDInterface.openUsbSerial());
        assertEquals(2, ObuApi.getConnectStatus(2));
    }

    @After
    public void unplug() {
        ObuApi.disconnectDevice();
    }

    @Test
    public void framesSegmentedBothWaysRepliesMatchedBySeqAndBccKept() {
        assertTrue(ObuApi.connect(10, 16, 5)); // app frames of 10 data bytes, OBU frames of 16
        staleReplies = true;
        byte[] id = new byte[8];
        assertEquals(0, ObuApi.readManufacturer(id));
        assertEquals(Pboc.hex(obu.obuId), MyUtil.binToHex(id, 0, 8));
        CpuCardInfo card = new CpuCardInfo();
        assertEquals(0, ObuApi.ReadCpuCard(card)); // 0015's 47-byte reply comes in 3 frames
        assertEquals(obu.card.cardId, card.CardID);
        assertTrue(ObuApi.creditGetResponse(100, "112233445566", "123456", "02", "01").length() >= 32); // 18 bytes: 2 frames
        assertTrue(obu.framesReceived > obu.messagesReceived);
        assertEquals(0, obu.bccErrors);
    }

    @Test
    public void nonZeroStatusOrApduWithout9000IsAFailure() {
        ObuStandIn.Card card = obu.card;
        obu.card = null; // the OBU answers status 0x40, no card, with no data
        assertFalse(BleApi.IccReset());
        obu.card = card;
        card.pin = "654321"; // VERIFY answers 63C2
        assertEquals("", ObuApi.creditGetResponse(100, "112233445566", "123456", "02", "01"));
    }

    @Test
    public void wrongMac2IsRefusedByTheCardAndReportedAsAFailedWrite() {
        assertTrue(ObuApi.creditGetResponse(100, "112233445566", "123456", "02", "01").length() >= 32);
        assertEquals("", ObuApi.creditExecuteWrite(ObuApi.getCreditDate(obu.card.cardId) + "00000000"));
        assertEquals(0, obu.card.balance);
        assertEquals(1, obu.card.macErrors);
    }

    @Test
    public void creditDateOfTestCardsHasNoTimeOthersHaveNow() {
        String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        assertEquals(today + "000000", ObuApi.getCreditDate("00000000000000000001"));
        LocalDateTime other = LocalDateTime.parse(ObuApi.getCreditDate("24010000000000000001"),
                DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        assertTrue(Duration.between(other, LocalDateTime.now()).abs().getSeconds() < 5);
    }

    @Test
    public void frameWhoseBccDoesNotMatchIsNotTakenAsTheReply() {
        noise = true;
        assertEquals(1, ObuApi.readManufacturer(new byte[8]));
    }

    /** BleProtocol (BleApi's other BLE layer): packets fed as the GATT notifications bring them. */
    @Test
    public void bleMessageMissingAMiddlePacketIsNotReturned() {
        byte[] p = Pboc.hex("5F31000102030405060708090A0B0C0D0E" + "513342");
        BleProtocol.ringWrite(p, 0, p.length); // packets 1 and 3 of 3
        assertTrue(BleProtocol.recvFrame(new byte[225]) <= 0);
    }

    @Test
    public void bleApdusOfMoreThan127Bytes() {
        byte[] reply = new byte[134]; // B3 00, 1 R-APDU of 130 bytes: 128 bytes and 9000
        reply[0] = (byte) 0xB3;
        reply[2] = 1;
        reply[3] = (byte) 130;
        reply[132] = (byte) 0x90;
        for (int i = 0; i < 134; i += 15) {
            int n = Math.min(15, 134 - i);
            byte[] p = new byte[n + 2];
            p[0] = (byte) (0x50 | n);
            p[1] = (byte) (0x90 | (i / 15 + 1));
            System.arraycopy(reply, i, p, 2, n);
            BleProtocol.ringWrite(p, 0, p.length);
        }
        String update = "00D6950080" + "00".repeat(128); // a 133-byte command
        assertEquals("00".repeat(128) + "9000", BleProtocol.proCommand(update));
        assertNull(BleProtocol.proCommand("00D69500DB" + "00".repeat(219))); // 224 bytes: more than a message holds
    }
}
