/*
 * Inventory rule tests feed packets through DrInventoryView.receive and read the drawn texts
 * through the helper receive. They cover old and v2 item formats; the request each action sends
 * for each item kind, format and preview flag; and how a style 5 tab list from the server becomes
 * the legacy shop and hands control back. The same screen takes several packets in a row, so later
 * packets update state left by earlier ones.
 */
package com.valvidex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valvidex.game.ui.DrInventoryView;
import com.valvidex.stubs.engine.EngineStandIn;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The inventory's packet rules, its requests and the old-format shop's parsing. */
public class InventoryRulesTest extends GameScreenTestBase {

    /**
     * Idles 50 ms so the packet is applied, then returns the drawn texts, or an empty list when
     * there is no inventory view.
     */
    private List<String> receive(int gui, String packet) {
        DrInventoryView.receive(screen, gui, packet);
        idle(50);
        return inventory() == null ? Collections.emptyList() : draw(inventory()).texts;
    }

    @Test
    public void packetsAreParsedAsTheCodeSays() throws Exception {
        start(state(FOOT, 50, 0, 0, 0, 0, 0, 0, 0));
        // A reply packet with no inventory open leaves nothing drawn.
        assertTrue(receive(0, "{\"t\":74,\"s\":0,\"o\":1}").isEmpty());
        // old format: flat rows of four (the incomplete tail dropped), short nested rows skipped, qty at least 1
        List<String> texts = receive(0, "{\"o\":1,\"it\":[5,0,1,2,6,0,2,0,7,0,3],\"ai\":[[134,0,0,1],[1,2]],\"w\":3,\"mw\":20}");
        assertTrue(texts.contains("×2") && texts.contains("3 кг / 20 кг") && texts.contains("Пока недоступен"));
        assertEquals(1, Collections.frequency(texts, "×1"));
        assertTrue(texts.contains("Общие ячейки · 1/11"));
        // An "s" of 0 shows a refusal, and a new "w" updates the weight while the earlier maximum
        // of 20 stays.
        texts = receive(0, "{\"s\":0,\"w\":4.5}");
        assertTrue(texts.contains("Сервер отклонил действие") && texts.contains("4.5 кг / 20 кг"));
        assertTrue(receive(0, "{\"msg\":\"Готово\"}").contains("Готово"));
        // "c":1 closes the view and sends the same close request as ×.
        receive(0, "{\"c\":1}");
        assertFalse(shown(inventory()));
        assertEquals("{\"t\":16}", lastGui().toString());
    }

    @Test
    public void requestsFollowTheFormatAndTheItem() throws Exception {
        start(state(FOOT, 50, 0, 0, 0, 0, 0, 0, 0));
        // The same Use button sends different requests by item. Item 6005 only shows the container
        // notice and sends nothing. Item 100 sends the old request t 19 even with iv 2. Item 23
        // sends the v2 t 73.
        receive(0, "{\"o\":1,\"iv\":2,\"it\":[[6005,0,1,1],[100,0,2,1],[23,0,3,1]]}");
        tap(inventory(), "×1", 0);
        tap(inventory(), "Использовать", 0);
        assertTrue(draw(inventory()).texts.contains("Контейнер доступен, пока он находится в карманах"));
        assertNull(EngineStandIn.last("nativeGuiAction"));
        tap(inventory(), "×1", 1);
        tap(inventory(), "Использовать", 0);
        assertEquals("{\"t\":19,\"ga\":100,\"s\":2,\"os\":2}", lastGui().toString());
        receive(0, "{\"s\":1}");
        tap(inventory(), "×1", 2);
        tap(inventory(), "Использовать", 0);
        assertEquals("{\"v\":2,\"t\":73,\"rid\":1001,\"slot\":3,\"qty\":1}", lastGui().toString());
        receive(0, "{\"s\":1}");
        tap(inventory(), "Выбросить", 0);
        press(ShadowAlertDialog.getLatestAlertDialog(), android.app.AlertDialog.BUTTON_POSITIVE);
        // The rid grows by one for each v2 request: Use took 1001 and Drop takes 1002.
        assertEquals("{\"v\":2,\"t\":71,\"rid\":1002,\"slot\":3,\"qty\":1}", lastGui().toString());

        // old format: giving goes through the player menu, dropping sends the whole slot
        receive(0, "{\"o\":1,\"iv\":1,\"it\":[[100,0,4,3]]}");
        tap(inventory(), "×3", 0);
        tap(inventory(), "Передать", 0);
        assertEquals("Передача предмета", shadowTitle());
        tap(inventory(), "Выбросить", 0);
        press(ShadowAlertDialog.getLatestAlertDialog(), android.app.AlertDialog.BUTTON_POSITIVE);
        assertEquals("{\"t\":18,\"ga\":100,\"s\":4,\"os\":4}", lastGui().toString());

        // a preview never sends
        receive(0, "{\"o\":1,\"iv\":2,\"preview\":1,\"it\":[[23,0,1,1]]}");
        // The call count is compared so that no call of any name slips through.
        int before = EngineStandIn.calls.size();
        tap(inventory(), "×1", 0);
        tap(inventory(), "Использовать", 0);
        assertEquals(before, EngineStandIn.calls.size());
    }

    private static String shadowTitle() {
        return org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void legacyShopParsesTheServersTabList() throws Exception {
        start(state(FOOT, 50, 0, 0, 0, 0, 0, 0, 0));
        // The header row is dropped; colour tags and "1. " numbering are removed; "1.500$" becomes
        // 1500 ₽; "бесплатно" is shown as "По тарифу"; the blank line is skipped; and the third
        // row's name is rewritten as the assertion expects.
        String rows = "Товар\tЦена\n1. {33AA33}Вода\t1.500$\n\n2. Чипсы\tбесплатно\nBlack Russia кола\t30$";
        screen.showDialog(9, 5, GameScreenTest.bytes("{FFFFFF}Магазин 24/7"), GameScreenTest.bytes(rows),
                GameScreenTest.bytes("Купить"), GameScreenTest.bytes("Отмена"));
        idle(50);
        List<String> texts = draw(inventory()).texts;
        assertTrue(texts.contains("Вода") && texts.contains("1500 ₽") && texts.contains("Чипсы") && texts.contains("По тарифу"));
        assertTrue(texts.contains("Don Russian кола") && texts.contains("30 ₽") && !texts.contains("Товар"));
        assertTrue(texts.contains("Покупка по одному товару"));
        // one product at a time: a second + empties the cart
        tap(inventory(), "+", 0);
        tap(inventory(), "+", 2);
        texts = draw(inventory()).texts;
        assertTrue(texts.contains("1 шт.  ·  30 ₽") && !texts.contains("1 шт.  ·  1500 ₽"));
        tap(inventory(), "Купить", 0);
        assertEquals("sendDialogResponse 1 9 2 ", EngineStandIn.last("sendDialogResponse"));

        // the v2 shop hands the services back to the server's own dialog once
        receive(903, "{\"shop\":1,\"items\":[[22,50,5,10,0]]}");
        // "Услуги магазина" hides the shop and shows a list dialog with 4 rows. When the server
        // sends the tab list again, the shop view returns, and × answers with button 0 and no
        // item.
        tap(inventory(), "Услуги магазина", 0);
        assertFalse(shown(inventory()));
        assertEquals(4, ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
        screen.showDialog(9, 5, GameScreenTest.bytes("Магазин 24/7"), GameScreenTest.bytes(rows),
                GameScreenTest.bytes("Купить"), GameScreenTest.bytes("Отмена"));
        idle(50);
        assertTrue(shown(inventory()));
        tap(inventory(), "×", 0);
        assertEquals("sendDialogResponse 0 9 -1 ", EngineStandIn.last("sendDialogResponse"));
    }
}
