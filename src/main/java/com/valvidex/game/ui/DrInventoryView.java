/*
 * Draws a full-screen inventory and shop overlay on a canvas from JSON packets the game server
 * sends, and turns taps into JSON requests sent back through a native call. receive() parses each
 * packet into shop products, or into inventory items, worn items, containers and weights, and then
 * open() attaches the view. onDraw repaints every 500 ms while the view is visible and rebuilds
 * the list of tap targets that onTouchEvent searches. One static instance is reused per activity
 * and shares the vitals pushed by updateVitals. Sending a request sets a pending flag that a reply
 * or a 10-second timeout clears, while a legacy text-dialog shop is answered with dialog responses
 * instead of JSON.
 */
package com.valvidex.game.ui;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.valvidex.game.SAMP;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DrInventoryView extends View {

    /**
     * These static vitals outlive any instance: hp and armour feed the rings, and cash seeds money
     * when a packet has no "m" field.
     */
    private static int hp = 100, armour = 0, cash = 0;
    private static DrInventoryView instance;

    /**
     * Only the legacy shop copies cash straight into money, because the inventory and the newer
     * shop read money from their own packets. The view repaints only while it is visible.
     */
    public static void updateVitals(int h, int a, int m) {
        hp = h; armour = a; cash = m;
        if (instance != null) {
            if (instance.shop && !instance.shopV2) instance.money = m;
            if (instance.getVisibility() == VISIBLE) instance.invalidate();
        }
    }

    /**
     * Removes six-hex-digit colour tags and swaps two fixed phrases for a replacement, so
     * "{33CCFF}Bread" becomes "Bread".
     */
    private static String clean(String s) {
        return s.replaceAll("\\{[0-9a-fA-F]{6}\\}", "")
                .replace("Black Russia", "Don Russian")
                .replace("VING RUSSIA", "Don Russian");
    }

    private static final int WHITE = 0xfff2f5ff, MUTED = 0xffacb8cf, BLUE = 0xff7bc4ff;

    private final SAMP activity;
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final ArrayList<Hit> hits = new ArrayList<>();
    private final ArrayList<Item> items = new ArrayList<>(), worn = new ArrayList<>();
    private final ArrayList<Product> products = new ArrayList<>();
    private final HashMap<Integer, Bitmap> icons = new HashMap<>();
    private final HashMap<Integer, Integer> cart = new HashMap<>(), weights = new HashMap<>();
    /**
     * Holds the current page for each container id 0..2, clamped in drawContainer whenever the
     * page count shrinks.
     */
    private final int[] pages = new int[]{0, 0, 0};

    private JSONObject index = new JSONObject(), inventory = new JSONObject();
    private JSONArray containers = new JSONArray();
    /**
     * shop picks shop or inventory drawing. shopV2 marks the JSON shop from gui 903, and v2 marks
     * an inventory packet with "iv" of 2 or more. preview blocks sending.
     */
    private boolean shop, v2, shopV2, pending, preview;
    /**
     * request is incremented before each use, so the first request id is 1001.
     */
    private int selected = -1, tab = 0, legacyDialog = -1, business = -1, money = 0,
            request = 1000;
    private String notice = "", search = "", legacyTitle = "", legacyText = "";
    private float scale = 1f, ox, oy;
    private long pendingAt;

    /**
     * Read-and-clear flag: it returns true once after the services button reopened the legacy
     * dialog, then false until that button is tapped again.
     */
    public static boolean consumeLegacyBypass() {
        boolean v = legacyBypass; legacyBypass = false; return v;
    }
    private static boolean legacyBypass;

    /**
     * Only get() calls this constructor. It reads items/index.json fully into memory. Any failure
     * leaves index empty, so name() and icon() fall back to the numeric id.
     */
    private DrInventoryView(SAMP a) {
        super(a); activity = a;
        setFocusableInTouchMode(true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        setContentDescription("Инвентарь и магазин");
        try {
            InputStream in = a.getAssets().open("items/index.json");
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
            in.close(); index = new JSONObject(b.toString("UTF-8"));
        } catch (Exception ignored) {}
    }

    /**
     * A new instance is created when the activity changes, so no state carries over from another
     * activity.
     */
    private static DrInventoryView get(SAMP a) {
        if (instance == null || instance.activity != a) instance = new DrInventoryView(a);
        return instance;
    }

    /**
     * The view adds itself as a full-screen overlay only once. Later calls just show it again and
     * take focus, so the back key reaches onKeyDown.
     */
    private void open() {
        if (getParent() == null) activity.addContentView(this,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setVisibility(VISIBLE); bringToFront(); requestFocus(); invalidate();
    }

    /**
     * Closing the legacy shop answers its dialog with response 0 and list item -1. Closing the
     * inventory sends a JSON notice, and the newer shop sends nothing. pending is cleared so a
     * later open does not start blocked.
     */
    private void close() {
        if (shop && !shopV2 && legacyDialog >= 0)
            activity.sendInventoryDialogResponse(0, legacyDialog, -1, new byte[0]);
        if (!shop) nativeGuiAction(33, "{\"t\":16}");
        setVisibility(GONE); pending = false;
    }

    /**
     * The order of checks matters: a t=74 packet with s=0 is dropped, c=1 closes, gui 903 is a
     * full shop load, o=1 is a full inventory load, and anything else is a status update. Parse
     * errors are only logged.
     */
    public static void receive(SAMP a, int gui, String raw) {
        try {
            JSONObject j = new JSONObject(raw); DrInventoryView v = get(a);
            if (j.optInt("t") == 74 && j.optInt("s", 1) == 0) return;
            if (j.optInt("c") == 1) { v.close(); return; }
            if (gui == 903) {
                v.notice = ""; v.preview = j.optInt("preview") == 1;
                v.shop = true; v.shopV2 = true; v.business = j.optInt("shop", -1);
                v.money = j.optInt("m", cash); v.products.clear();
                v.cart.clear(); v.pending = false; v.tab = 0;
                JSONArray rows = j.optJSONArray("items");
                // Each shop row is [id, price, weight, food, category]. Its index i becomes the
                // product's row, which is the key used by cart.
                if (rows != null) for (int i = 0; i < rows.length(); i++) {
                    JSONArray x = rows.optJSONArray(i);
                    if (x != null) v.products.add(new Product(x.optInt(0),
                            v.name(x.optInt(0)), x.optInt(1), x.optInt(2),
                            x.optInt(3), x.optInt(4), i));
                }
                v.open(); return;
            }
            if (j.optInt("o") == 1) {
                v.notice = ""; v.preview = j.optInt("preview") == 1;
                v.shop = false; v.inventory = j;
                // money falls back to the static cash when "m" is absent.
                v.v2 = j.optInt("iv") >= 2; v.money = j.optInt("m", cash);
                v.items.clear(); v.worn.clear();
                v.rows(j.optJSONArray("it"), v.items);
                v.rows(j.optJSONArray("ai"), v.worn);
                // A missing "co" becomes an empty array so container() can always iterate.
                v.containers = j.optJSONArray("co"); if (v.containers == null) v.containers = new JSONArray();
                v.weights.clear();
                // "iw" holds [id, weight] pairs, with the weight in tenths of a kilogram as the
                // later /10 shows.
                JSONArray iw = j.optJSONArray("iw");
                if (iw != null) for (int i = 0; i < iw.length(); i++) {
                    JSONArray x = iw.optJSONArray(i);
                    if (x != null) v.weights.put(x.optInt(0), x.optInt(1));
                }
                v.pending = false; v.open();
            } else {
                v.pending = false;
                if (j.has("w")) v.inventory.put("w", j.optDouble("w"));
                v.notice = j.optString("msg", j.optInt("s", 1) == 0 ?
                        "Сервер отклонил действие" : "Данные обновляются сервером");
                v.invalidate();
            }
        } catch (Exception e) { Log.e("DRInventory", "Invalid server packet", e); }
    }

    /**
     * Accepts either a flat int array read in groups of four or an array of arrays with at least
     * four elements each. The first element decides which form is used. A flat array of length 10
     * yields two items and drops the last two values.
     */
    private void rows(JSONArray a, ArrayList<Item> out) {
        if (a == null || a.length() == 0) return;
        // Flat array: id, model, slot, qty for each item
        if (a.optJSONArray(0) == null) {
            for (int i = 0; i + 3 < a.length(); i += 4) {
                JSONArray row = new JSONArray();
                for (int k = 0; k < 4; k++) row.put(a.optInt(i + k));
                out.add(new Item(row));
            }
            return;
        }
        for (int i = 0; i < a.length(); i++) {
            JSONArray x = a.optJSONArray(i);
            if (x != null && x.length() >= 4) out.add(new Item(x));
        }
    }

    /**
     * Builds a one-item-at-a-time shop from dialog text. The first line is skipped as a header,
     * and each later non-empty line is read as "N. name<TAB>price". For example "3. Хлеб<TAB>50 ₽"
     * becomes name "Хлеб" with price 50. Every product goes into category 2, the tab selected
     * here.
     */
    public static void showLegacyShop(SAMP a, int id, String title, String text) {
        DrInventoryView v = get(a);
        v.shop = true; v.shopV2 = false; v.preview = false;
        v.legacyDialog = id;
        v.legacyTitle = title;
        v.legacyText = text;
        v.business = -1; v.money = cash;
        v.products.clear(); v.cart.clear(); v.pending = false;
        v.tab = 2; v.search = "";
        v.notice = "Покупка по одному товару";
        String[] rows = clean(text).split("\n");
        // Product ids are assigned by row position; rows beyond this table get id 0.
        int[] ids = {22, 0, 0, 0, 0, 0, 0, 0, 23};
        int row = 0;
        for (int i = 1; i < rows.length; i++) {
            String s = rows[i].trim(); if (s.isEmpty()) continue;
            String[] cells = s.split("\t");
            String n = cells[0].trim().replaceFirst("^\\d+\\.\\s*", "");
            int price = 0;
            // Non-digits are stripped before parsing, so "1 200$" gives 1200. An empty or
            // overflowing number leaves the price at 0.
            if (cells.length > 1) try { price = Integer.parseInt(cells[1].replaceAll("[^0-9]", "")); } catch (Exception ignored) {}
            Product p = new Product(row < ids.length ? ids[row] : 0, n, price, 0, 0, 2, row);
            // Icon ids are assigned by row position, separately from the product id sent on
            // purchase.
            int[] arts = {22,538,900002,900001,58,900001,162,118,23};
            p.artId = row < arts.length ? arts[row] : 0;
            v.products.add(p);
            row++;
        }
        v.open();
        // receive drops any packet that arrives with t 74 and s 0.
        nativeGuiAction(33, "{\"v\":2,\"t\":74}");
    }

    /**
     * The id is looked up as a string key. A missing entry or a missing name yields "Предмет №"
     * followed by the id.
     */
    private String name(int id) {
        JSONObject x = index.optJSONObject(id + "");
        return x == null ? "Предмет №" + id : x.optString("name", "Предмет №" + id);
    }

    /**
     * An index entry can point to a shared icon key. Results are cached by key, including null for
     * a missing PNG, so a missing thumbnail is tried only once.
     */
    private Bitmap icon(int id) {
        JSONObject x = index.optJSONObject(id + "");
        int key = x == null ? id : x.optInt("icon", id);
        if (icons.containsKey(key)) return icons.get(key);
        Bitmap b = null;
        try {
            InputStream in = activity.getAssets().open("items/thumbs/" + key + ".png");
            b = BitmapFactory.decodeStream(in); in.close();
        } catch (Exception ignored) {}
        icons.put(key, b); return b;
    }

    private void text(Canvas c, String s, float x, float y, float size, int color) {
        p.setStyle(Paint.Style.FILL); p.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        p.setTextSize(size); p.setColor(color); c.drawText(s, x, y, p);
    }

    /**
     * Removes one character at a time until the text plus an ellipsis fits the width, always
     * keeping at least one character. Width is measured in the medium typeface at the given size.
     */
    private String fit(String s, float width, float size) {
        p.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        p.setTextSize(size); if (p.measureText(s) <= width) return s;
        while (s.length() > 1 && p.measureText(s + "…") > width) s = s.substring(0, s.length()-1);
        return s + "…";
    }

    private void bold(Canvas c, String s, float x, float y, float size, int color) {
        p.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        p.setTextSize(size); p.setColor(color); p.setStyle(Paint.Style.FILL);
        c.drawText(s, x, y, p);
    }

    private void panel(Canvas c, float x, float y, float w, float h, int color) {
        p.setColor(color); p.setStyle(Paint.Style.FILL);
        RectF r = new RectF(x, y, x + w, y + h);
        c.drawRoundRect(r, 16, 16, p);
        p.setColor(0x28ffffff); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1);
        c.drawRoundRect(r, 16, 16, p); p.setStyle(Paint.Style.FILL);
    }

    private void line(Canvas c, float x, float y, float xx, float yy, int color, float width) {
        p.setColor(color); p.setStrokeWidth(width); c.drawLine(x, y, xx, yy, p);
    }

    /**
     * A disabled button is drawn grey and registers no hit, so taps on it do nothing. The label is
     * centred by its measured width, and +9 lowers the baseline to about the middle for 24-unit
     * text.
     */
    private void button(Canvas c, String label, float x, float y, float w, float h, boolean on, Runnable action) {
        panel(c, x, y, w, h, on ? 0xb8496e99 : 0x8030384c);
        p.setTextSize(24); float tw = p.measureText(label);
        text(c, label, x + (w - tw) / 2, y + h / 2 + 9, 24, on ? WHITE : 0xff758197);
        if (on) hits.add(new Hit(new RectF(x, y, x + w, y + h), action));
    }

    /**
     * When there is no bitmap, a stroked square is drawn over the middle 60% of the cell as a
     * placeholder.
     */
    private void art(Canvas c, int id, float x, float y, float size) {
        Bitmap b = icon(id);
        if (b != null) { p.setColor(0xffffffff); c.drawBitmap(b, null, new RectF(x, y, x+size, y+size), p); }
        else { p.setColor(0xff7b91b0); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(3); c.drawRoundRect(new RectF(x+.2f*size,y+.2f*size,x+.8f*size,y+.8f*size),8,8,p); p.setStyle(Paint.Style.FILL); }
    }

    /**
     * Formats one decimal with the US locale, then removes ".0", so 2.0 gives "2 кг" and 2.5 gives
     * "2.5 кг".
     */
    private String kg(double v) { return String.format(Locale.US, "%.1f", v).replace(".0", "") + " кг"; }

    /**
     * The layout uses a virtual 1920×1080 canvas, scaled uniformly and centred. For example, a
     * 2400×1080 screen gives scale 1 and ox 240. onTouchEvent reuses ox, oy and scale to map
     * touches back to these coordinates.
     */
    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        scale = Math.min(getWidth() / 1920f, getHeight() / 1080f);
        ox = (getWidth() - 1920 * scale) / 2f; oy = (getHeight() - 1080 * scale) / 2f;
        c.drawColor(0xec121623); c.save(); c.translate(ox, oy); c.scale(scale, scale);
        // Hit targets are rebuilt every frame, in draw order.
        hits.clear();
        panel(c,40,30,1840,66,0xe03b435d);
        String s = shop ? "Магазин 24/7" : "Инвентарь";
        bold(c,s,66,75,32,WHITE); text(c,shop?"Всё необходимое рядом":"Одежда, вещи и снаряжение",420,73,23,MUTED);
        text(c,"Наличные  "+money+" ₽",1435,73,25,WHITE);
        button(c,"×",1800,39,64,48,true,this::close);
        // The timeout is checked only while drawing. The 500 ms self-repaint makes it fire about
        // 10 s after a send even when there is no input.
        if (pending && SystemClock.uptimeMillis()-pendingAt>10000) { pending=false;
            notice="Нет ответа сервера. Состояние предметов не изменено клиентом."; }
        if (shop) drawShop(c); else drawInventory(c);
        if (preview) text(c,"ПРЕДПРОСМОТР dr22 · пример данных, не текущий сервер",65,109,17,BLUE);
        c.restore();
        // The view schedules its own next repaint, and the loop stops once it is hidden.
        if (getVisibility() == VISIBLE) postInvalidateDelayed(500);
    }

    private void drawInventory(Canvas c) {
        panel(c,40,116,860,924,0xc43d455f); bold(c,"Персонаж",68,164,28,WHITE);
        // "ewx" is in tenths of a kilogram.
        text(c,inventory.has("ewx")?"Снаряжение · "+kg(inventory.optDouble("ewx")/10):"Снаряжение",68,200,20,MUTED);
        p.setColor(0xffa7b2ca); c.drawOval(new RectF(397,248,505,371),p);
        c.drawRoundRect(new RectF(358,386,548,641),38,38,p);
        c.drawRoundRect(new RectF(309,396,352,645),22,22,p);
        c.drawRoundRect(new RectF(554,396,597,645),22,22,p);
        c.drawRoundRect(new RectF(365,625,445,884),25,25,p);
        c.drawRoundRect(new RectF(464,625,544,884),25,25,p);
        String[] labels = {"Голова","Очки","Маска","Наушники","Шарф","Одежда","Часы","Броня","Рюкзак","В руках"};
        // Draws ten fixed slot frames, five on the left and five on the right, 140 units apart
        // vertically.
        for (int k=0;k<10;k++) { float x=k<5?78:697, y=243+(k%5)*140; panel(c,x,y,132,112,0xa52b324b); text(c,"+",x+54,y+59,35,0xff66748e); text(c,labels[k],x+10,y+100,18,MUTED); }
        for (Item a : worn) {
            String n=name(a.id).toLowerCase();
            // The worn slot is chosen by id 134 or by substrings of the item's name. Anything
            // unmatched goes to slot 0, so several items can overlap there.
            int k=a.id==134?5:(n.contains("очк")?1:n.contains("маск")?2:n.contains("науш")?3:n.contains("шарф")?4:n.contains("часы")?6:n.contains("рюкзак")?8:0);
            art(c,a.id,(k<5?78:697)+30,243+(k%5)*140+4,72);
        }
        int food = -1;
        // Food comes from element 1 of the native HUD state. A failure or a short array leaves -1,
        // which ring() draws as "—" with no arc. In preview mode the packet's "food" value,
        // default 75, is used instead.
        try { int[] st = DrHud.nativeGetState(); if (st != null && st.length > 1) food = st[1]; } catch (Throwable ignored) {}
        if (preview) food = inventory.optInt("food", 75);
        ring(c,337,952,hp,0xffea8594,"HP"); ring(c,466,952,food,0xfff0b66d,"ЕДА"); ring(c,595,952,armour,BLUE,"БРОНЯ");
        panel(c,930,116,950,924,0xc43d455f);
        drawContainer(c,0,"Карманы",148,6,1); drawContainer(c,1,"Рюкзак",374,6,2); drawContainer(c,2,"Чемодан",682,6,1);
        // The last item whose slot equals selected wins. A selected slot that no longer holds an
        // item shows the prompt instead.
        Item sel = null; for (Item a:items) if (a.slot==selected) sel=a;
        line(c,955,884,1854,884,0x35ffffff,1);
        if (sel != null) { art(c,sel.id,957,906,70); bold(c,fit(name(sel.id),770,25),1043,927,25,WHITE);
            String detail = "Количество: "+sel.qty+(weights.containsKey(sel.id)?"  ·  "+kg(weights.get(sel.id)/10.0):"");
            text(c,detail,1043,960,21,MUTED); }
        else text(c,"Выберите предмет",960,938,24,MUTED);
        text(c,pending?"Ожидаем ответ сервера":notice,960,1018,17,MUTED);
        // An effectively final copy of sel, so the button lambdas can capture it.
        final Item chosen = sel;
        if (v2 && chosen != null) button(c,"Переложить",960,970,225,52,!pending,()->move(chosen));
        button(c,"Использовать",1210,970,200,52,sel!=null&&!pending&&!preview,()->action(chosen,"use"));
        button(c,"Передать",1420,970,200,52,sel!=null&&!pending&&!preview,()->action(chosen,"give"));
        button(c,"Выбросить",1630,970,200,52,sel!=null&&!pending&&!preview,()->action(chosen,"drop"));
    }

    /**
     * The arc starts at the top and sweeps 3.6° per point, with the value clamped to 0..100, so 50
     * draws a half circle.
     */
    private void ring(Canvas c,float x,float y,int value,int color,String label) {
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(7); p.setColor(0x506f7b99); c.drawCircle(x,y,39,p);
        if (value>=0) { p.setColor(color); c.drawArc(new RectF(x-39,y-39,x+39,y+39),-90,3.6f*Math.max(0,Math.min(100,value)),false,p); }
        p.setStyle(Paint.Style.FILL); String val=value<0?"—":value+""; p.setTextSize(23);
        text(c,val,x-p.measureText(val)/2,y+8,23,WHITE); p.setTextSize(17); text(c,label,x-p.measureText(label)/2,y+65,17,MUTED);
    }

    /**
     * Scans for the container row whose first element equals id and returns null if none matches.
     */
    private JSONArray container(int id) { for (int i=0;i<containers.length();i++) { JSONArray a=containers.optJSONArray(i); if (a!=null&&a.optInt(0)==id) return a; } return null; }

    /**
     * In a container row, elements 3 and 4 are the current and maximum weight in tenths of a
     * kilogram, and element 5 above 0 enables it. Pocket slots start at 1, backpack slots at 27
     * and case slots at 45. Example: without v2, pockets hold 64 slots at 6 per page, giving 11
     * pages.
     */
    private void drawContainer(Canvas c,int id,String title,float y,int cols,int rows) {
        JSONArray state=container(id); boolean enabled=id==0||(v2&&state!=null&&state.optInt(5)>0);
        int first=id==0?1:id==1?27:45, count=id==0?(v2?26:64):id==1?18:20;
        String weight=""; if(v2&&state!=null) weight=kg(state.optDouble(3)/10)+" / "+kg(state.optDouble(4)/10);
        else if (id==0) weight=kg(inventory.optDouble("w"))+" / "+kg(inventory.optDouble("mw"));
        bold(c,title,960,y+18,26,WHITE); text(c,weight,1500,y+18,21,MUTED); if(!enabled) text(c,v2?"Нужен "+title.toLowerCase():"Пока недоступен",1105,y+18,19,MUTED);
        // count is at least 18, so pageCount is at least 1. Clamping keeps the saved page valid
        // after a packet lowers count.
        int capacity=cols*rows; int pageCount=(count+capacity-1)/capacity; pages[id]=Math.min(pages[id],pageCount-1);
        // Paging wraps around: pressing ‹ on page 0 goes to the last page.
        if(pageCount>1&&enabled){ button(c,"‹",1730,y-10,47,36,true,()->{pages[id]=(pages[id]+pageCount-1)%pageCount; invalidate();}); button(c,"›",1791,y-10,47,36,true,()->{pages[id]=(pages[id]+1)%pageCount; invalidate();}); }
        for(int n=0;n<capacity && pages[id]*capacity+n<count;n++){
            int local=pages[id]*capacity+n, slot=first+local; float x=960+(n%cols)*148, yy=y+40+(n/cols)*125; Item found=null;
            // When several items share a slot, the last one wins. The fill colour depends on
            // whether the container is enabled, then on whether the slot is selected.
            for(Item a:items) if(a.slot==slot) found=a; int fill=!enabled?0x60262d42:slot==selected?0xd44e6d94:0xa52a324a;
            panel(c,x,yy,134,112,fill); if(found!=null){ art(c,found.id,x+30,yy+5,75); text(c,"×"+found.qty,x+84,yy+100,20,WHITE); }
            else text(c,(local+1)+"",x+10,yy+24,17,0xff6f7f9b);
            // Empty cells in a disabled container get no hit, but a disabled cell that holds an
            // item can still be selected.
            if(enabled||found!=null){ hits.add(new Hit(new RectF(x,yy,x+134,yy+112),()->{selected=slot; notice="";invalidate();})); }
        }
        if(id==0&&!v2) text(c,"Общие ячейки · "+(pages[0]+1)+"/"+pageCount,960,y+185,18,MUTED);
    }

    /**
     * Every JSON request carries v 2, its type and a fresh rid.
     */
    private JSONObject request(int t) throws JSONException { JSONObject j=new JSONObject(); j.put("v",2); j.put("t",t); j.put("rid",++request); return j; }
    /**
     * In preview mode nothing is sent and pending stays false. Otherwise pending disables the
     * action buttons until a reply arrives or the timeout passes.
     */
    private void send(JSONObject j){ if(preview)return; pending=true; pendingAt=SystemClock.uptimeMillis(); nativeGuiAction(33,j.toString()); invalidate(); }

    /**
     * Without v2, give only shows a hint dialog. With v2 it asks for a target id, and input that
     * is not a number sets the notice instead of sending. drop asks for confirmation and then
     * calls mutate(a,false), while use calls mutate directly.
     */
    private void action(Item a,String what){
        if(what.equals("give")){ if(!v2){ new AlertDialog.Builder(activity).setTitle("Передача предмета").setMessage("Для передачи выберите «Обмен» в меню взаимодействия с игроком.").setPositiveButton("Понятно",null).show(); return; }
            EditText field=new EditText(activity); field.setHint("ID игрока рядом"); field.setInputType(InputType.TYPE_CLASS_NUMBER);
            new AlertDialog.Builder(activity).setTitle("Передать: "+name(a.id)).setView(field).setPositiveButton("Передать",(d,w)->{try{JSONObject j=request(72); j.put("slot",a.slot); j.put("target",Integer.parseInt(field.getText().toString())); j.put("qty",1); send(j);}catch(Exception e){notice="Укажите ID игрока";}}).setNegativeButton("Отмена",null).show(); return; }
        if(what.equals("drop")) { new AlertDialog.Builder(activity).setTitle("Выбросить предмет?").setMessage(name(a.id)+(v2?" · 1 шт.\nПредмет будет удалён из инвентаря.":" · весь слот, "+a.qty+" шт.\nТекущий сервер удаляет предмет, не создавая его на земле.")).setPositiveButton("Выбросить",(d,w)->mutate(a,false)).setNegativeButton("Отмена",null).show(); return; }
        mutate(a,true);
    }

    /**
     * which is the list index 0..2, matching the container ids drawn as pockets, backpack and
     * case. One unit is moved each time.
     */
    private void move(Item a){ new AlertDialog.Builder(activity).setTitle("Куда переложить?").setItems(new String[]{"Карманы","Рюкзак","Чемодан"},(d,which)->{ try{JSONObject j=request(70); j.put("from",a.slot); j.put("to",which); j.put("qty",1); send(j);}catch(Exception ignored){} }).setNegativeButton("Отмена",null).show(); }

    /**
     * Use is refused for ids 6005 and 6006. With v2, every drop and the use of ids 22, 23 and
     * 6001–6004 send types 73/71 with slot and qty 1. Every other case sends the older t 19/18
     * form with ga, s and os.
     */
    private void mutate(Item a,boolean use){ if(use&&(a.id==6005||a.id==6006)){notice="Контейнер доступен, пока он находится в карманах";invalidate();return;} try{ boolean nativeV2=v2&&(!use||a.id==22||a.id==23||(a.id>=6001&&a.id<=6004)); JSONObject j=nativeV2?request(use?73:71):new JSONObject().put("t",use?19:18).put("ga",a.id).put("s",a.slot).put("os",a.slot); if(nativeV2) j.put("slot",a.slot).put("qty",1); send(j); }catch(Exception ignored){} }

    private void drawShop(Canvas c){
        panel(c,40,116,1350,924,0xc43d455f); panel(c,1410,116,470,924,0xc43d455f);
        String[] names={"Еда","Напитки","Разное","Рыбалка"};
        for(int i=0;i<4;i++){ final int t=i; button(c,names[i],65+i*235,140,220,54,true,()->{tab=t;invalidate();}); if(tab==i)line(c,75+i*235,198,275+i*235,198,BLUE,3); }
        button(c,search.isEmpty()?"Поиск":"Поиск: "+search,1035,140,325,54,true,()->{ EditText f=new EditText(activity); f.setText(search); new AlertDialog.Builder(activity).setTitle("Поиск товара").setView(f).setPositiveButton("Найти",(d,w)->{search=f.getText().toString();invalidate();}).setNegativeButton("Отмена",null).show(); });
        // Products are filtered by tab and by a case-insensitive name substring. Only the first 10
        // matches are drawn, in a 5×2 grid with no paging.
        int n=0; for(Product a:products){ if(a.cat!=tab||!a.name.toLowerCase().contains(search.toLowerCase())) continue; if(n>=10) break; float x=66+(n%5)*260,y=227+(n/5)*340; n++;
            panel(c,x,y,244,320,0xae2b334c); art(c,a.artId,x+47,y+8,150); bold(c,fit(a.name,212,23),x+16,y+190,23,WHITE); text(c,a.food>0?"Сытость +"+a.food:(a.weight>0?kg(a.weight/10.0):"Товар / услуга"),x+16,y+223,20,MUTED); bold(c,a.price>0?a.price+" ₽":"По тарифу",x+16,y+263,24,BLUE);
            // Ids 6005 and 6006 are capped at 1 in the cart, and everything else at 20.
            int qty=cart.getOrDefault(a.row,0),limit=(a.id==6005||a.id==6006)?1:20;
            // In the legacy shop, + is enabled only at zero and clears the cart first, so the cart
            // holds at most one product with quantity 1. qty is captured per frame, which holds
            // because every tap triggers a redraw.
            button(c,"−",x+16,y+275,50,34,qty>0,()->{if(qty<=1)cart.remove(a.row);else cart.put(a.row,qty-1);invalidate();}); text(c,qty+"",x+105,y+302,24,WHITE); button(c,"+",x+178,y+275,50,34,shopV2?qty<limit:qty==0,()->{ if(!shopV2) cart.clear(); cart.put(a.row,shopV2?Math.min(limit,qty+1):1); invalidate(); });
        }
        if(n==0){ bold(c,"В этой категории пока нет товаров",85,315,29,WHITE); text(c,shopV2?"Попробуйте другую категорию":"Товары этой категории пока недоступны",85,357,23,MUTED); }
        bold(c,"Корзина",1438,169,29,WHITE); text(c,"Наличные  "+money+" ₽",1438,216,23,MUTED);
        int total=0,weight=0,count=0; float yy=285;
        // Totals are summed from the cart. A price of 0 shows "по тарифу" and adds nothing to the
        // total, and weight is in tenths of a kilogram.
        for(Product a:products){int q=cart.getOrDefault(a.row,0); if(q==0)continue; total+=a.price*q; weight+=a.weight*q; count+=q; art(c,a.artId,1432,yy-30,57); text(c,fit(a.name,332,22),1500,yy-2,22,WHITE); text(c,q+" шт.  ·  "+(a.price>0?q*a.price+" ₽":"по тарифу"),1500,yy+28,20,MUTED); yy+=61;}
        line(c,1438,790,1852,790,0x35ffffff,1); text(c,"Вес",1438,832,24,MUTED); text(c,shopV2?kg(weight/10.0):"Уточняет сервер",1640,832,23,WHITE);
        text(c,"Итого",1438,884,26,WHITE); bold(c,total+" ₽",1660,884,30,WHITE);
        button(c,pending?"Ожидание…":"Купить",1438,928,414,70,count>0&&!pending&&!preview,this::checkout);
        text(c,notice,68,1009,18,MUTED);
        // legacyDialog is set only in showLegacyShop, and a gui 903 load does not reset it, so
        // this button reopens the last legacy dialog with its saved title and text. The view hides
        // itself first and sets legacyBypass.
        if(shopV2&&legacyDialog>=0) button(c,"Услуги магазина",1025,938,334,55,!preview,()->{ setVisibility(GONE); legacyBypass=true; activity.showDialog(legacyDialog,5,legacyTitle.getBytes(StandardCharsets.UTF_8),legacyText.getBytes(StandardCharsets.UTF_8),"Купить".getBytes(StandardCharsets.UTF_8),"Отмена".getBytes(StandardCharsets.UTF_8)); });
    }

    /**
     * The legacy shop answers with button 1 and the row of the first product in the cart. The
     * newer shop sends [id, qty] pairs together with the business id.
     */
    private void checkout(){ if(!shopV2){ for(Product a:products) if(cart.getOrDefault(a.row,0)>0){ setVisibility(GONE); activity.sendInventoryDialogResponse(1,legacyDialog,a.row,new byte[0]); return; } return; }
        try{JSONObject j=request(75); j.put("shop",business); JSONArray a=new JSONArray(); for(Product x:products){int q=cart.getOrDefault(x.row,0); if(q>0)a.put(new JSONArray().put(x.id).put(q));} j.put("cart",a); send(j);}catch(Exception ignored){} }

    /**
     * The touch is mapped back to virtual coordinates, and hits are tested from last to first so
     * later-drawn targets win. Only the first match runs, and every touch release triggers a
     * repaint.
     */
    @Override public boolean onTouchEvent(MotionEvent e){ if(e.getAction()==MotionEvent.ACTION_UP){float x=(e.getX()-ox)/scale,y=(e.getY()-oy)/scale; for(int i=hits.size()-1;i>=0;i--) if(hits.get(i).r.contains(x,y)){hits.get(i).action.run(); performClick(); break;} invalidate(); } return true; }
    @Override public boolean performClick(){ super.performClick(); return true; }
    /**
     * Back performs the same cleanup as the × button.
     */
    @Override public boolean onKeyDown(int k,KeyEvent e){ if(k==KeyEvent.KEYCODE_BACK){close();return true;} return super.onKeyDown(k,e); }

    private static native void nativeGuiAction(int gui,String json);
    /**
     * qty is at least 1, even when the value is 0 or missing.
     */
    private static class Item { int id,model,slot,qty; Item(JSONArray a){id=a.optInt(0); model=a.optInt(1); slot=a.optInt(2); qty=Math.max(1,a.optInt(3));} }
    /**
     * artId defaults to the product id, and the legacy shop overrides it.
     */
    private static class Product { int id,artId,price,weight,food,cat,row; String name; Product(int i,String n,int pr,int w,int f,int c,int r){id=i;artId=i;name=n;price=pr;weight=w;food=f;cat=c;row=r;} }
    /**
     * Holds a tap target's rectangle in virtual coordinates together with its action.
     */
    private static class Hit { RectF r; Runnable action; Hit(RectF r,Runnable a){this.r=r;action=a;} }
}
