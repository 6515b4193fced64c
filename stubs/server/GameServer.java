// A stand-in for the game's server. It is NOT the game's server: it answers each request that the
// client sends with the packet the client's reader expects, built from the small in-memory state
// below. It plays both the account server (r=60/61/1) and the game server (every other r).
// Run: java stubs/server/GameServer.java [port]   (default 18080, bound to 127.0.0.1 only)
// Tests: GameServer s = GameServer.start(0); s.port(); ... s.stop(); the state is in the
// package-visible fields (accounts, characters, maps, sessions, battles, chat, coins, requests).
// Wire: big-endian; UTF = writeUTF. Records (&d=, &in=) are 24 hex digits per 12-byte record.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.Vector;

public class GameServer {

    // ---- the state (tests read and seed it) ----
    final Map<String, Account> accounts = new LinkedHashMap<>();   // user name -> account
    final Map<Integer, Chr> characters = new LinkedHashMap<>();    // player id -> character
    final Map<Integer, GameMap> maps = new HashMap<>();            // map id -> map
    final Map<Integer, Integer> sessions = new HashMap<>();        // session id -> player id
    final Map<Integer, Battle> battles = new LinkedHashMap<>();    // battle id -> battle
    final List<Chat> chat = new ArrayList<>();                     // every chat line said
    final Map<String, String> guildNotices = new HashMap<>();      // guild name -> board text
    final Map<String, Integer> coins = new HashMap<>();            // coin id -> 点券 it is worth (no billing here: tests put them)
    final Vector<String> requests = new Vector<>();                // raw query string of every request
    int nextPlayerId = 1001, nextMailId = 1, nextBattleId = 1, tick = 1;
    final long startTime = System.currentTimeMillis();
    final Random random = new Random();
    HttpServer http;

    static final String SERVER_NAME = "s1";
    static final int TURN_MS = 30000, MAX_ROUNDS = 30, PAGE = 5, BAG_SLOTS = 30, COUPON = 100;
    // chat channels
    static final int LOCAL = 0, WORLD = 1, GUILD = 2, TEAM = 3, PRIVATE = 4, SYSTEM = 5;

    static class Account { String user, password, phone; int playerId; }

    static class Tpl { int id, kind, price, power; String name, desc; }

    static class Item {
        int slot, tpl, count, price; boolean equipped;
        Item(int slot, int tpl, int count) { this.slot = slot; this.tpl = tpl; this.count = count; price = TEMPLATES.get(tpl).price; }
        Tpl t() { return TEMPLATES.get(tpl); }
    }

    static class Chr {
        int id; String name, guild = "", title = "";
        int raceGender, level = 1, profession = 1, flags, mapId = 1, x, y, dir = 2;
        int hp, maxHp, mp, maxMp, honor, imageId, leaderId, partnerId, arenaId;
        int money, exp, expNext = 100, strength = 5, agility = 5, stamina = 5, wisdom = 5;
        int guildRank;                        // 0 member, 1 officer, 2 leader
        int warehouseCapacity = 10;
        final TreeMap<Integer, Item> bag = new TreeMap<>();        // bag slot -> item
        final TreeMap<Integer, Item> warehouse = new TreeMap<>();  // warehouse slot -> item
        final TreeMap<Integer, Item> specials = new TreeMap<>();   // special item id -> item (点券)
        final int[] skillSlots = { -1, -1, -1, -1, -1 };           // skill template ids
        final List<Mail> mailbox = new ArrayList<>();              // ascending mail id
        final List<Integer> friends = new ArrayList<>();
        final TreeMap<Integer, int[]> stall = new TreeMap<>();     // bag slot -> {count, price} on sale
        int arenaStake, arenaMax, arenaCount; String arenaSlogan = "";
        boolean bot;                          // no client: always on its map, acts by itself in battle
        int session;                          // 0 = offline
        int battleId, watching;               // battle fought / watched, 0 none
        int seen;                             // tick of the last unit list sent to this player
        int chatSeen;                         // index in chat of the first line not sent yet
        int changed;                          // tick of the last change other players must see
        final List<Rec> inbox = new ArrayList<>();   // records for this player's next poll
    }

    // an NPC script: steps {type, sub, arg, value} and its texts
    static class Script { final List<int[]> steps = new ArrayList<>(); final List<String> texts = new ArrayList<>(); }

    static class Mail { int id; String from, time, text; int flag, protect; }   // flag 0 new, 1 read

    static class Chat { int channel, mapId, team, from, to; String guild, speaker, text; }

    static class GameMap {
        int id; String name, notice; int w, h; byte[][] tiles; byte[] rates;
        final List<int[]> triggers = new ArrayList<>();   // {x, y, kind, mode, id, arg}
        final List<int[]> objects = new ArrayList<>();    // {x, y, kind}
        int[][] entries;                                  // entry -> {x, y}
        final List<Chr> npcs = new ArrayList<>();
    }

    // A 12-byte record; preX/preY/preDir: the unit's place before a queued walk record.
    static class Rec {
        int type, target, sub, arg, value, preX = -1, preY, preDir;
        Rec(int type, int target, int sub, int arg, int value) { this.type = type; this.target = target; this.sub = sub; this.arg = arg; this.value = value; }
    }

    static class Fighter {
        int slot, side, seen = -1, outcome = -1; Chr u; boolean fled, defending, done; Reward reward;
        boolean monster() { return u.id < 1000; }
        boolean up() { return u.hp > 0 && !fled; }
    }

    static class Reward { int copper, honor, exp; final List<String> items = new ArrayList<>(); }

    static class Battle {
        int id, round, resolved = -1, arenaOwner, stake, challenger; boolean duel, over; long roundStart;   // round 0 = the first (the client places its cursor then)
        final List<Fighter> fighters = new ArrayList<>();
        final Map<Integer, List<Rec>> plans = new HashMap<>();     // player id -> plans of this round
        List<Rec> last = new ArrayList<>();                         // records of the last resolved round
        final Map<Integer, Integer> spectators = new HashMap<>();   // player id -> rounds seen
        Fighter fighter(int id) { for (Fighter f : fighters) if (f.u.id == id) return f; return null; }
        Fighter at(int slot) { for (Fighter f : fighters) if (f.slot == slot && f.up()) return f; return null; }
        boolean sideUp(int side) { for (Fighter f : fighters) if (f.side == side && f.up()) return true; return false; }
    }

    static final Map<Integer, Tpl> TEMPLATES = new HashMap<>();
    static void tpl(int id, int kind, String name, String desc, int price, int power) {
        Tpl t = new Tpl(); t.id = id; t.kind = kind; t.name = name; t.desc = desc; t.price = price; t.power = power;
        TEMPLATES.put(id, t);
    }
    static {
        tpl(10, 6, "小红药", "恢复30点生命", 10, 30);
        tpl(11, 6, "小蓝药", "恢复20点法力", 12, 20);
        tpl(12, 7, "止血草", "战斗中恢复40点生命", 15, 40);
        tpl(20, 4, "铁剑", "攻击+5", 100, 5);
        tpl(21, 5, "布甲", "防御+3", 80, 3);
        tpl(30, 3, "火球术", "法术攻击,耗6法力", 0, 20);
        tpl(31, 3, "治疗术", "恢复25生命,耗5法力", 0, 25);
        tpl(40, 10, "传送卷", "打开远程仓库", 50, 0);
        tpl(50, 1, "狼皮", "材料", 5, 0);
        tpl(90, 0, "点券", "升级仓库用,一次一张", 0, 0);
    }
    // monsters: name, level, hp, image
    static final Object[][] MONSTERS = { { "野狼", 1, 30, 11 }, { "野猪", 2, 45, 12 }, { "蝙蝠", 1, 20, 13 } };

    // ---- start / stop ----
    public static GameServer start(int port) throws IOException {
        GameServer s = new GameServer();
        s.seed();
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        GameServer s = start(port);
        System.out.println("Stand-in game server on http://127.0.0.1:" + s.port() + "/servlet/h (user test, password 12345678)");
        System.out.println("usage: java stubs/server/GameServer.java [port]");
    }

    // any path that ends in /servlet/h: the second region's game servers are its URL plus a number
    void handle(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().endsWith("/servlet/h")) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        String raw = ex.getRequestURI().getRawQuery();
        byte[] body;
        synchronized (this) {
            requests.add(raw == null ? "" : raw);
            try {
                body = answer(parse(raw));
            } catch (Exception e) {
                e.printStackTrace();
                body = new byte[] { 0, 1 };
            }
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    // ---- request parsing ----
    static Map<String, String> parse(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) q.put(p.substring(0, i), decode(p.substring(i + 1)));
        }
        return q;
    }

    static String decode(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    // a value the client URL-encodes twice (names, chat, mail)
    static String text(Map<String, String> q, String k) { return q.containsKey(k) ? decode(q.get(k)).trim() : ""; }

    static int num(Map<String, String> q, String k, int def) {
        try { return Integer.parseInt(q.get(k).trim()); } catch (Exception e) { return def; }
    }

    static List<Rec> records(String hex) {
        List<Rec> l = new ArrayList<>();
        if (hex == null) return l;
        for (int i = 0; i + 24 <= hex.length(); i += 24) {
            byte[] b = new byte[12];
            try {
                for (int j = 0; j < 12; j++) b[j] = (byte) Integer.parseInt(hex.substring(i + 2 * j, i + 2 * j + 2), 16);
            } catch (NumberFormatException e) { break; }
            l.add(new Rec(b[0], int4(b, 1), b[5], (short) ((b[6] & 255) << 8 | b[7] & 255), int4(b, 8)));
        }
        return l;
    }

    static int int4(byte[] b, int o) { return (b[o] & 255) << 24 | (b[o + 1] & 255) << 16 | (b[o + 2] & 255) << 8 | b[o + 3] & 255; }

    // Item2.encode form: "slot.count.price," repeated
    static List<int[]> saleList(String s) {
        List<int[]> l = new ArrayList<>();
        if (s == null) return l;
        for (String e : s.split(",")) {
            String[] f = e.split("\\.");
            try { if (f.length == 3) l.add(new int[] { Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]) }); } catch (NumberFormatException x) { }
        }
        return l;
    }

    // ---- replies ----
    static class Out {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final DataOutputStream d = new DataOutputStream(buf);
        Out b(int v) { try { d.writeByte(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }
        Out s(int v) { try { d.writeShort(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }
        Out i(int v) { try { d.writeInt(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }
        Out utf(String v) { try { d.writeUTF(v == null ? "" : v); } catch (IOException e) { throw new RuntimeException(e); } return this; }
        Out raw(byte[] v) { buf.write(v, 0, v.length); return this; }
        Out rec(Rec r) { return b(r.type).i(r.target).b(r.sub).s(r.arg).i(r.value); }
        byte[] bytes() { return buf.toByteArray(); }
    }

    int now() { return (int) ((System.currentTimeMillis() - startTime) / 1000); }

    void touch(Chr c) { c.changed = ++tick; }

    byte[] answer(Map<String, String> q) {
        int r = num(q, "r", -1);
        switch (r) {
            case 60: return login(q);
            case 61: return register(q);
            case 1: return q.containsKey("cID") ? payment(q) : accountQuery(q);
            case 62: return enter(q);
        }
        if (r == 18) {   // the logout screen waits for a first byte 18
            Integer id = sessions.get(num(q, "s", 0));
            if (id != null && id == num(q, "p", -1)) logout(characters.get(id));
            return new byte[] { 18 };
        }
        Integer pid = sessions.get(num(q, "s", 0));
        Chr c = pid == null ? null : characters.get(pid);
        if (c == null || c.id != num(q, "p", -1)) return new byte[] { 19 };
        if (q.containsKey("msg")) say(c, text(q, "msg"));
        switch (r) {
            case 12: applyRecords(c, records(q.get("d"))); return poll(c);
            case 13: applyRecords(c, records(q.get("d"))); return mapLoad(c, q);
            case 27: return npcs(c);
            case 16: return script(c, num(q, "e", 0));
            case 20: return changes(c, q);
            case 9: return page(c, num(q, "stype", 1), num(q, "pageNum", 0));
            case 71: return new Out().b(71).utf(c.guild.isEmpty() ? "你没有加入公会" : guildNotices.getOrDefault(c.guild, "公会公告: 暂无")).bytes();
            case 28: return sendMail(c, text(q, "receiver"), text(q, "d"));
            case 29: return mailList(c, num(q, "op", 0), num(q, "mailID", 0), num(q, "minMailID", 0));
            case 22: return stall(c, num(q, "shopID", 0), saleList(q.get("d")));
            case 23: return viewStall(characters.get(num(q, "shopID", 0)));
            case 24: c.stall.clear(); c.flags &= ~0x80; touch(c); return self(c);
            case 41: return warehouse(c);
            case 42: return specials(c);
            case 37: applyRecords(c, records(q.get("d"))); return battleStart(c);
            case 31: return battlePoll(c, num(q, "round", -1), records(q.get("d")));
            case 46: applyRecords(c, records(q.get("d"))); return spectate(c, characters.get(num(q, "obID", 0)));
            case 47: return leaveBattle(c);
            case 48: applyRecords(c, records(q.get("d"))); return arenaSet(c, num(q, "gbm", 0), num(q, "gfn", 1), text(q, "gad"));
            case 49: c.flags &= ~4; c.arenaId = 0; touch(c); return self(c);
            case 50: return arenaInfo(characters.get(num(q, "gamblingID", 0)));
            case 51: applyRecords(c, records(q.get("d"))); return challenge(c, characters.get(num(q, "gamblingID", 0)));
        }
        // handlePacket's default branch shows "网络<code>_<byte>": code 0 = request not known, then its r
        return new byte[] { 0, (byte) r };
    }

    // ---- account server ----
    byte[] login(Map<String, String> q) {
        Account a = accounts.get(text(q, "username"));
        // -1 unknown user, -2 wrong password: both show /l 13 "用户名或密码错误"
        if (a == null) return new Out().i(-1).bytes();
        if (!a.password.equals(q.get("pw"))) return new Out().i(-2).bytes();
        return serverList(a, q);
    }

    byte[] register(Map<String, String> q) {
        String user = text(q, "username"), role = text(q, "rpn"), pw = q.getOrDefault("pw", "");
        if (user.isEmpty() || user.indexOf(' ') >= 0) return new Out().i(-8).bytes();
        if (accounts.containsKey(user)) return new Out().i(-3).bytes();   // /l 23 "用户名已存在"
        if (role.isEmpty() || role.startsWith(".") || role.startsWith("#") || role.equals("系统")) return new Out().i(-17).bytes();
        if (byName(role) != null) return new Out().i(-16).bytes();
        Chr c = newChr(role, Math.max(0, Math.min(7, num(q, "icon", 0))), 1, 0);
        c.money = 100;
        c.bag.put(0, new Item(0, 10, 3));
        c.bag.put(1, new Item(1, 20, 1));
        c.bag.put(2, new Item(2, 30, 1));
        Account a = account(user, pw, q.getOrDefault("msisdn", ""), c);
        return serverList(a, q);
    }

    byte[] serverList(Account a, Map<String, String> q) {
        int online = sessions.size();
        return new Out().i(a.playerId).b(1).utf("http://127.0.0.1:" + port()).b(Math.min(100, online))
            .s(1).utf(SERVER_NAME).utf(q.getOrDefault("op", "")).utf(q.getOrDefault("ver", "")).bytes();
    }

    byte[] accountQuery(Map<String, String> q) {
        Account a = accounts.get(text(q, "username"));
        if (a == null) return new Out().i(0).i(-2).i(0).bytes();
        return new Out().i(a.playerId).i(0).i(coupons(characters.get(a.playerId))).utf("点券充值").bytes();
    }

    // payment verification: only a coin id that the state holds is valid
    byte[] payment(Map<String, String> q) {
        Chr c = characters.get(num(q, "p", 0));
        if (c == null) return new Out().i(-2).bytes();
        Integer worth = coins.remove(q.get("cID"));
        if (worth == null) return new Out().i(-14).bytes();
        int action = num(q, "aID", 0);
        if (action == 1) return new Out().i(0).bytes();
        if (action != 5) return new Out().i(-1).bytes();
        Item t = c.specials.get(COUPON);
        if (t == null) c.specials.put(COUPON, t = new Item(COUPON, 90, 0));
        t.count += worth;
        return new Out().i(t.count).bytes();
    }

    byte[] enter(Map<String, String> q) {
        Account a = accounts.get(text(q, "username"));
        if (a == null || !a.password.equals(q.get("pw"))) return new Out().i(-2).bytes();   // shown as "错误-2"
        Chr c = characters.get(a.playerId);
        if (c.session != 0) sessions.remove(c.session);
        int s;
        do { s = 1 + random.nextInt(Integer.MAX_VALUE - 1); } while (sessions.containsKey(s));
        sessions.put(s, c.id);
        c.session = s;
        c.chatSeen = chat.size();
        c.inbox.clear();
        forget(c, c.mapId);
        touch(c);
        return new Out().i(c.id).i(s).s(0).s(0).b(0).utf("欢迎来到" + SERVER_NAME + "服, 在线 " + sessions.size() + " 人").bytes();
    }

    void logout(Chr c) {
        sessions.remove(c.session);
        c.session = 0;
        c.watching = 0;
        if (c.leaderId == c.id) for (Chr m : members(c)) leaveTeam(c, m, new Rec(8, m.id, 0, 0, c.id));
        else if (c.leaderId != 0) leaveTeam(c, c, new Rec(8, c.id, 0, 0, c.leaderId));
        tell(c, new Rec(4, c.id, 0, 0, 0), false);
    }

    // ---- map ----
    byte[] poll(Chr v) {
        Out o = new Out().b(12).i(now());
        List<Chr> list = new ArrayList<>();
        for (Chr u : onMap(v.mapId)) if (u.changed > v.seen) list.add(u);
        o.s(list.size());
        for (Chr u : list) {
            Rec w = null;
            for (Rec r : v.inbox) if (r.preX >= 0 && r.target == u.id) { w = r; break; }
            unit(o, u, w == null ? u.x : w.preX, w == null ? u.y : w.preY, w == null ? u.dir : w.preDir);
        }
        v.seen = tick;
        o.b(0).i(v.inbox.size());
        for (Rec r : v.inbox) o.rec(r);
        v.inbox.clear();
        return trailer(o, v);
    }

    byte[] mapLoad(Chr c, Map<String, String> q) {
        GameMap m = maps.get(c.mapId);
        boolean moved = num(q, "mapID", -1) != c.mapId;
        int lf = num(q, "lf", -1) & 255;
        if (!q.containsKey("lf")) lf = 255;
        for (Iterator<Rec> it = c.inbox.iterator(); it.hasNext();) {
            int t = it.next().type;
            if (t == 2 || t == 3 || t == 4) it.remove();
        }
        Out o = new Out().b(13).i(now());
        List<Chr> list = onMap(c.mapId);
        o.s(list.size());
        for (Chr u : list) unit(o, u, u.x, u.y, u.dir);
        c.seen = tick;
        boolean tiles = moved || (lf & 12) != 0;
        o.i(m.id).b(tiles ? 1 : 0);
        extra(o, c);
        if (tiles) {
            o.b(m.w).b(m.h);
            for (byte[] row : m.tiles) o.raw(row);
            o.b(m.rates.length).raw(m.rates);
            o.s(m.triggers.size());
            for (int[] t : m.triggers) for (int v : t) o.b(v);
        }
        if (moved || (lf & 2) != 0) {
            byte[] b = new Out().utf(m.name).utf(m.notice).bytes();
            o.s(b.length).raw(b);
        } else o.s(0);
        if (moved || (lf & 1) != 0) {
            Out ob = new Out().s(m.objects.size());
            for (int[] t : m.objects) ob.b(t[0]).b(t[1]).b(t[2]);
            byte[] b = ob.bytes();
            o.s(b.length).raw(b);
        } else o.s(0);
        return trailer(o, c);
    }

    byte[] npcs(Chr c) {
        GameMap m = maps.get(c.mapId);
        Out o = new Out().b(27).s(m.npcs.size());
        for (Chr n : m.npcs) unit(o, n, n.x, n.y, n.dir);
        return o.bytes();
    }

    // the records of &d= on the map requests; each must be the sender's own
    void applyRecords(Chr c, List<Rec> recs) {
        for (Rec r : recs) {
            if (r.target != c.id) continue;
            Chr t;
            switch (r.type) {
                case 2: case 3: {
                    Rec w = new Rec(r.type, c.id, 0, 0, r.value & 3);
                    w.preX = c.x; w.preY = c.y; w.preDir = c.dir;
                    c.dir = r.value & 3;
                    if (r.type == 2 && c.battleId == 0) {
                        int nx = c.x + (c.dir == 1 ? 1 : c.dir == 3 ? -1 : 0), ny = c.y + (c.dir == 2 ? 1 : c.dir == 0 ? -1 : 0);
                        if (free(maps.get(c.mapId), nx, ny)) { c.x = nx; c.y = ny; }
                    }
                    tell(c, w, false);
                    break;
                }
                case 4: {   // teleport: only from a teleport trigger of this map that leads there
                    int[] g = trigger(maps.get(c.mapId), c.x, c.y);
                    if (g != null && (g[2] & 15) == 2 && g[4] == r.sub && g[5] == r.arg) teleport(c, r.sub, r.arg, r.value);
                    break;
                }
                case 7: join(c, characters.get(r.value), c); break;          // ask to join value's team
                case 32: join(c, c, characters.get(r.value)); break;         // invite value
                case 8: leaveTeam(c, c, r); break;
                case 33: t = characters.get(r.value); if (t != null && c.leaderId == c.id && t.leaderId == c.id) leaveTeam(c, t, r); break;
                case 11:
                    if (r.value == -1) randomBattle(c, r.sub);
                    else if ((t = characters.get(r.value)) != null && t != c) duel(c, t, 0, 0);
                    break;
                case 15: own(c, r); break;
            }
        }
    }

    // own operations that ride on the map requests: settings, friends, guild
    void own(Chr c, Rec r) {
        Chr t = characters.get(r.value);
        switch (r.sub) {
            case 7: c.flags = c.flags & 0xFF | r.value & 0xFF00; touch(c); break;
            case 10:
                if (t == null || t == c) break;
                if (r.arg == 1 && !c.friends.contains(t.id)) { c.friends.add(t.id); sys(c, "已加" + t.name + "为好友"); }
                if (r.arg == 2 && c.friends.remove((Integer) t.id)) sys(c, "已删除好友" + t.name);
                break;
            case 8:
                if (t == null || t == c || c.guild.isEmpty() || !c.guild.equals(t.guild)) break;
                if (r.arg == 3 && c.guildRank > t.guildRank) {
                    sys(c, t.name + "已被踢出公会");
                    sys(t, "你被踢出了公会" + t.guild);
                    t.guild = ""; t.guildRank = 0; touch(t);
                }
                if (r.arg == 20 && c.guildRank == 2) { t.guildRank = 1 - t.guildRank; sys(c, t.name + (t.guildRank == 1 ? "升为官员" : "降为会员")); }
                break;
        }
    }

    void join(Chr sender, Chr leader, Chr member) {
        if (leader == null || member == null || leader == member || member.leaderId != 0 || leader.mapId != member.mapId) return;
        if (leader.leaderId != 0 && leader.leaderId != leader.id) return;
        if (members(leader).size() >= 4) { sys(sender, "队伍已满"); return; }
        leader.leaderId = leader.id; member.leaderId = leader.id;
        touch(leader); touch(member);
        tell(sender, new Rec(32, leader.id, 0, 0, member.id), true);
    }

    void leaveTeam(Chr sender, Chr member, Rec r) {
        Chr leader = characters.get(member.leaderId);
        if (leader == null || leader == member) return;
        member.leaderId = 0; touch(member);
        if (members(leader).isEmpty()) { leader.leaderId = 0; touch(leader); }
        tell(sender, new Rec(r.type, r.target, 0, 0, r.value), r.type == 8);
    }

    List<Chr> members(Chr leader) {
        List<Chr> l = new ArrayList<>();
        for (Chr c : characters.values()) if (c.leaderId == leader.id && c != leader) l.add(c);
        return l;
    }

    List<Chr> team(Chr c) {   // the whole team of c, leader first; c alone if none
        List<Chr> l = new ArrayList<>();
        Chr leader = c.leaderId != 0 ? characters.get(c.leaderId) : null;
        if (leader == null) { l.add(c); return l; }
        l.add(leader);
        l.addAll(members(leader));
        return l;
    }

    void teleport(Chr c, int mapId, int entry, int mode) {
        GameMap m = maps.get(mapId);
        if (m == null) return;
        int[] e = m.entries[entry >= 0 && entry < m.entries.length ? entry : 0];
        List<Chr> followers = c.leaderId == c.id ? members(c) : new ArrayList<>();
        int from = c.mapId;
        forget(c, mapId);
        tell(c, new Rec(4, c.id, mapId, entry, mode), false);
        c.mapId = mapId; c.x = e[0]; c.y = e[1]; touch(c);
        for (Chr f : followers) {
            if (f.mapId != from) continue;
            forget(f, mapId);
            tell(f, new Rec(4, f.id, mapId, entry, mode), true);
            f.mapId = mapId; f.x = e[0]; f.y = e[1]; touch(f);
        }
    }

    // a unit arrives on a map: its old walk and leave records must not replay after the unit list
    void forget(Chr u, int mapId) {
        for (Chr v : onMap(mapId)) v.inbox.removeIf(r -> r.target == u.id && (r.type == 2 || r.type == 3 || r.type == 4));
    }

    // queue a record to the players on c's map (and to c itself if self)
    void tell(Chr c, Rec r, boolean self) {
        for (Chr v : onMap(c.mapId)) if (v.session != 0 && (self || v != c)) v.inbox.add(r);
    }

    List<Chr> onMap(int mapId) {
        List<Chr> l = new ArrayList<>();
        for (Chr c : characters.values()) if (c.mapId == mapId && (c.bot || c.session != 0)) l.add(c);
        return l;
    }

    static boolean free(GameMap m, int x, int y) {
        if (m == null || x < 0 || y < 0 || x >= m.w || y >= m.h) return false;
        int t = m.tiles[y][x];
        if ((t & 0x80) != 0 || (t & 0x7F) == 4 || (t & 0x7F) == 5) return false;
        for (int[] o : m.objects) if (o[0] == x && o[1] == y) return false;
        return true;
    }

    static int[] trigger(GameMap m, int x, int y) {
        if (m != null) for (int[] t : m.triggers) if (t[0] == x && t[1] == y) return t;
        return null;
    }

    Chr byName(String name) {
        for (Chr c : characters.values()) if (c.name.equals(name)) return c;
        return null;
    }

    // UNIT record (SPEC.md)
    static void unit(Out o, Chr c, int x, int y, int dir) {
        o.i(c.id).utf(c.name).utf(c.guild).utf(c.title).b(c.raceGender).s(c.level).s(c.profession).i(c.flags)
            .b(x).b(y).b(dir).i(c.hp).i(c.maxHp).i(c.mp).i(c.maxMp).i(c.honor).s(c.imageId)
            .i(c.leaderId).i(c.partnerId).i(c.arenaId);
    }

    // ITEM record (SPEC.md)
    static void item(Out o, Item it, int count, int price, boolean equipped) {
        Tpl t = it.t();
        o.b(it.slot).s(t.id).b(t.kind).utf(t.name).utf(t.desc).b(Math.min(count, 127)).i(price).b(equipped ? 1 : 0);
    }

    // AppConfig.readExtra's block
    void extra(Out o, Chr c) {
        int unread = 0;
        for (Mail m : c.mailbox) if (m.flag == 0) unread++;
        o.i(c.money).i(c.exp).i(c.expNext).s(c.strength).s(c.agility).s(c.stamina).s(c.wisdom)
            .s(c.warehouse.size()).s(c.warehouseCapacity).b(Math.min(unread, 127)).b(c.bag.size());
        for (Item it : c.bag.values()) item(o, it, it.count, it.price, it.equipped || it.t().kind == 3 && slotOf(c, it.tpl) >= 0);
        List<Integer> known = new ArrayList<>();
        for (int id : c.skillSlots) if (id >= 0 && find(c.bag, id) == null) known.add(id);
        o.b(known.size());
        for (int id : known) item(o, new Item(-1, id, 1), 1, 0, true);
        for (int id : c.skillSlots) o.s(id);
    }

    // packet 20: own UNIT, the private block, the chat
    byte[] self(Chr c) {
        Out o = new Out().b(20).s(1);
        unit(o, c, c.x, c.y, c.dir);
        extra(o, c);
        return trailer(o, c);
    }

    // ---- chat ----
    void say(Chr c, String msg) {
        for (String line : msg.split("\n")) {
            line = line.trim();
            if (line.isEmpty()) continue;
            Chat l = new Chat();
            l.from = c.id; l.mapId = c.mapId; l.speaker = c.name; l.text = line; l.channel = LOCAL;
            if (line.startsWith("#")) {
                c.title = line.substring(1).trim(); touch(c);
            } else if (line.startsWith(".公会管理.")) {
                guildAdmin(c, line.substring(6).trim());
                continue;
            } else if (line.startsWith(".") && line.indexOf('.', 1) > 0) {   // .channel.text or .name.text
                int dot = line.indexOf('.', 1);
                String ch = line.substring(1, dot);
                l.text = line.substring(dot + 1);
                if (ch.equals("全")) l.channel = WORLD;
                else if (ch.equals("公会")) { if (c.guild.isEmpty()) { sys(c, "你没有加入公会"); continue; } l.channel = GUILD; l.guild = c.guild; }
                else if (ch.equals("队")) { if (c.leaderId == 0) { sys(c, "你不在队伍当中"); continue; } l.channel = TEAM; l.team = c.leaderId; }
                else {
                    Chr t = byName(ch);
                    if (t == null) { sys(c, "找不到玩家" + ch); continue; }
                    l.channel = PRIVATE; l.to = t.id;
                }
                l.speaker = (l.channel == PRIVATE ? ".密." : "." + ch + ".") + c.name;
            }
            chat.add(l);
        }
    }

    void guildAdmin(Chr c, String cmd) {
        if (c.guild.isEmpty() || c.guildRank == 0) { sys(c, "你没有公会管理权限"); return; }
        String arg = cmd.length() > 2 ? cmd.substring(2).trim() : "";
        if (cmd.startsWith("改名") && c.guildRank == 2 && !arg.isEmpty()) {
            String old = c.guild;
            for (Chr m : characters.values()) if (m.guild.equals(old)) { m.guild = arg; touch(m); }
            String n = guildNotices.remove(old);
            if (n != null) guildNotices.put(arg, n);
            sys(c, "公会改名为" + arg);
        } else if (cmd.startsWith("公告")) {
            guildNotices.put(c.guild, arg);
            sys(c, "公会公告已更新");
        } else sys(c, "你没有公会管理权限");
    }

    void sys(Chr to, String text) {
        Chat l = new Chat();
        l.channel = SYSTEM; l.speaker = "系统"; l.text = text; l.to = to.id; l.from = -1;
        chat.add(l);
    }

    boolean hears(Chr v, Chat l) {
        switch (l.channel) {
            case WORLD: return true;
            case LOCAL: return l.mapId == v.mapId;
            case GUILD: return l.guild.equals(v.guild);
            case TEAM: return l.team == v.leaderId;
            default: return l.to == v.id || l.from == v.id;
        }
    }

    // the chat trailer (readChatLines): byte n; n x (UTF speaker, UTF text)
    byte[] trailer(Out o, Chr v) {
        List<Chat> lines = new ArrayList<>();
        int i = v.chatSeen;
        for (; i < chat.size() && lines.size() < 127; i++) if (hears(v, chat.get(i))) lines.add(chat.get(i));
        v.chatSeen = i;
        o.b(lines.size());
        for (Chat l : lines) o.utf(l.speaker).utf(l.text);
        return o.bytes();
    }

    // ---- items, warehouse, scripts (r=20) ----
    byte[] changes(Chr c, Map<String, String> q) {
        List<Rec> replies = records(q.get("in"));
        int scriptId = num(q, "e", 0);
        for (Rec r : records(q.get("d"))) {
            if (r.type != 15 || r.target != c.id) continue;
            Item it = c.bag.get(r.arg);
            switch (r.sub) {
                case 4:
                    if (it == null || it.t().kind != 6 && it.t().kind != 7) break;
                    if (it.tpl == 11) c.mp = Math.min(c.maxMp, c.mp + it.t().power);
                    else c.hp = Math.min(c.maxHp, c.hp + it.t().power);
                    take(c, it, 1);
                    touch(c);
                    break;
                case 5:
                    if (r.arg >= COUPON) { Item s = c.specials.get(r.arg); if (s != null && --s.count <= 0) c.specials.remove(r.arg); }
                    else if (it != null) take(c, it, Math.max(1, -r.value));
                    break;
                case 6: if (it != null) equip(c, it); break;
                case 14: {
                    Item w = c.warehouse.get(r.arg);
                    if (w == null) break;
                    int n = Math.min(Math.max(1, r.value), w.count);
                    if (!give(c, w.tpl, n)) { sys(c, "背包已满"); break; }
                    if ((w.count -= n) <= 0) c.warehouse.remove(r.arg);
                    break;
                }
                case 15: {
                    if (it == null) break;
                    int n = Math.min(Math.max(1, r.value), it.count);
                    Item w = find(c.warehouse, it.tpl);
                    if (w == null) {
                        if (c.warehouse.size() >= c.warehouseCapacity) { sys(c, "仓库已满"); break; }
                        int s = 0;
                        while (c.warehouse.containsKey(s)) s++;
                        c.warehouse.put(s, w = new Item(s, it.tpl, 0));
                    }
                    w.count += n;
                    take(c, it, n);
                    break;
                }
                case 16: {
                    Item s = c.specials.get(COUPON);
                    if (s == null) { sys(c, "没有点券"); break; }
                    if (--s.count <= 0) c.specials.remove(COUPON);
                    c.warehouseCapacity += 5;
                    sys(c, "仓库容量增加到" + c.warehouseCapacity);
                    break;
                }
                case 18: case 19: {
                    // only what the script sent as &e= gives or takes, for the choice made in &in=
                    boolean ok = false;
                    for (int[] st : scriptOf(c, scriptId, false).steps) {
                        if (st[0] != r.sub || st[3] != r.value || st[2] != r.arg) continue;
                        if (st[2] == -1) ok = true;
                        for (Rec a : replies) if (a.value == st[2]) ok = true;
                    }
                    if (!ok) break;
                    if (r.sub == 18) { if (!give(c, r.value, 1)) sys(c, "背包已满"); }
                    else if (c.money >= r.value) c.money -= r.value;
                    break;
                }
            }
        }
        return self(c);
    }

    void take(Chr c, Item it, int n) {
        if ((it.count -= n) > 0) return;
        c.bag.remove(it.slot);
        c.stall.remove(it.slot);
        int i = slotOf(c, it.tpl);
        if (i >= 0 && find(c.bag, it.tpl) == null) c.skillSlots[i] = -1;
    }

    boolean give(Chr c, int tpl, int n) {
        if (!TEMPLATES.containsKey(tpl)) return false;
        Item it = find(c.bag, tpl);
        if (it != null && it.count + n <= 99) { it.count += n; return true; }
        for (int s = 0; s < BAG_SLOTS; s++) if (!c.bag.containsKey(s)) { c.bag.put(s, new Item(s, tpl, n)); return true; }
        return false;
    }

    static Item find(Map<Integer, Item> items, int tpl) {
        for (Item it : items.values()) if (it.tpl == tpl) return it;
        return null;
    }

    static int slotOf(Chr c, int tpl) {
        for (int i = 0; i < 5; i++) if (c.skillSlots[i] == tpl) return i;
        return -1;
    }

    // equip toggle: a skill into / out of the 5 slots; equipment one per kind
    void equip(Chr c, Item it) {
        int k = it.t().kind;
        if (k == 3) {
            int i = slotOf(c, it.tpl);
            if (i >= 0) c.skillSlots[i] = -1;
            else if ((i = slotOf(c, -1)) >= 0) c.skillSlots[i] = it.tpl;
        } else if (k == 4 || k == 5 || k == 11 || k == 12) {
            if (!it.equipped) for (Item o : c.bag.values()) if (o.t().kind == k) o.equipped = false;
            it.equipped = !it.equipped;
        }
    }

    int power(Chr c, int kind) {
        for (Item it : c.bag.values()) if (it.equipped && it.t().kind == kind) return it.t().power;
        return 0;
    }

    int coupons(Chr c) { Item s = c.specials.get(COUPON); return s == null ? 0 : s.count; }

    Script scriptOf(Chr c, int id, boolean run) {
        Script s = new Script();
        List<int[]> st = s.steps;
        List<String> tx = s.texts;
        if (id == 1) {
            tx.add("欢迎来到新手村,勇士!"); tx.add("要领取一瓶小红药吗?"); tx.add("要"); tx.add("不要"); tx.add("祝你好运!");
            st.add(new int[] { 1, 0, 0, 0 });       // SAY 0
            st.add(new int[] { 2, 2, 1, 0 });       // ASK 1, two rows
            st.add(new int[] { 18, 0, 0, 10 });     // GIVE 小红药 on choice 0
            st.add(new int[] { 1, 0, 4, 0 });       // SAY 4
            st.add(new int[] { 20, 0, 0, 0x10 });   // END
        } else if (id == 2) {
            tx.add("欢迎使用仓库");
            st.add(new int[] { 1, 0, 0, 0 });
            st.add(new int[] { 20, 0, 0, 0x40 });   // END and open the warehouse
        } else if (id == -100) {   // remote warehouse: costs one 传送卷
            Item scroll = find(c.bag, 40);
            if (scroll != null) {
                if (run) take(c, scroll, 1);
                st.add(new int[] { 20, 0, 0, 0x40 });
            } else {
                tx.add("没有传送卷");
                st.add(new int[] { 1, 0, 0, 0 });
                st.add(new int[] { 20, 0, 0, 0x10 });
            }
        } else {
            tx.add(id == -90 ? "这里是" + maps.get(c.mapId).name + ", 按5键和面前的人说话" : "没有什么事");
            st.add(new int[] { 1, 0, 0, 0 });
            st.add(new int[] { 20, 0, 0, 0x10 });
        }
        return s;
    }

    byte[] script(Chr c, int id) {
        Script s = scriptOf(c, id, true);
        Out o = new Out().b(16).s(s.steps.size());
        for (int[] x : s.steps) o.rec(new Rec(x[0], 0, x[1], x[2], x[3]));
        o.b(s.texts.size());
        for (String t : s.texts) o.utf(t);
        return o.bytes();
    }

    // ---- social ----
    byte[] page(Chr c, int stype, int page) {
        List<Chr> all = new ArrayList<>();
        if (stype == 1) for (int id : c.friends) { if (characters.containsKey(id)) all.add(characters.get(id)); }
        else if (stype == 2) { if (characters.containsKey(c.partnerId)) all.add(characters.get(c.partnerId)); }
        else if (stype == 7 && !c.guild.isEmpty()) for (Chr m : characters.values()) if (m.guild.equals(c.guild)) all.add(m);
        page = Math.max(0, page);
        int from = Math.min(page * PAGE, all.size()), to = Math.min(from + PAGE, all.size());
        Out o = new Out().b(9).b(stype).b(to - from).b(page);
        for (Chr m : all.subList(from, to)) {
            boolean on = m.bot || m.session != 0;
            String info = "Lv" + m.level + (stype == 7 ? " " + new String[] { "会员", "官员", "会长" }[m.guildRank] : "") + (on ? " 在线" : " 离线");
            o.i(m.id).utf(m.name).utf(info).b(on ? 1 : 0);
        }
        return o.bytes();
    }

    byte[] sendMail(Chr c, String receiver, String text) {
        Chr t = byName(receiver);
        if (t == null) return new Out().b(28).i(0).utf("收件人不存在: " + receiver).bytes();
        if (c.money < 1) return new Out().b(28).i(0).utf("拥有金钱不足1铜,发送失败").bytes();
        c.money -= 1;
        Mail m = new Mail();
        m.id = nextMailId++; m.from = c.name; m.text = text;
        m.time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        t.mailbox.add(m);
        sys(t, "你有新邮件,来自" + c.name);
        return new Out().b(28).i(1).utf("邮件已发送给" + t.name + ",邮资1铜").bytes();
    }

    byte[] mailList(Chr c, int op, int mailId, int minId) {
        List<Mail> box = c.mailbox;
        for (Iterator<Mail> it = box.iterator(); it.hasNext();) {
            Mail m = it.next();
            if (op == 1 && m.id == mailId && m.protect == 0) it.remove();
            else if (op == 2 && m.id == mailId) m.protect = 1 - m.protect;
            else if (op == 3 && m.id >= minId && m.id <= mailId && m.protect == 0) it.remove();
        }
        int n = box.size(), to = n;          // a page: box[to - PAGE .. to)
        if (op == 4) {                       // next page: the mails after mailID
            int i = 0;
            while (i < n && box.get(i).id <= mailId) i++;
            to = i < n ? Math.min(n, i + PAGE) : n;
        } else if (op == 5) {                // previous page: the mails before mailID
            int i = 0;
            while (i < n && box.get(i).id < mailId) i++;
            to = i > 0 ? i : Math.min(n, PAGE);
        }
        List<Mail> page = box.subList(Math.max(0, to - PAGE), to);
        Out o = new Out().b(29).b(page.size());
        for (int i = page.size() - 1; i >= 0; i--) {   // newest first
            Mail m = page.get(i);
            o.i(m.id).utf(m.from).utf(m.time).utf(m.text).b(m.flag).b(m.protect);
            m.flag = 1;
        }
        return o.bytes();
    }

    // ---- trade ----
    byte[] stall(Chr c, int shopId, List<int[]> goods) {
        if (shopId == c.id) {   // open the own stall with the items on sale from the bag
            c.stall.clear();
            for (int[] g : goods) {
                Item it = c.bag.get(g[0]);
                if (it != null && g[1] > 0 && it.t().kind != 2) c.stall.put(g[0], new int[] { Math.min(g[1], it.count), Math.max(0, g[2]) });
            }
            if (c.stall.isEmpty()) { c.flags &= ~0x80; sys(c, "没有物品销售"); }
            else { c.flags |= 0x80; sys(c, "摊位开张,共" + c.stall.size() + "种物品"); }
            touch(c);
            return self(c);
        }
        Chr owner = characters.get(shopId);
        if (owner == null || (owner.flags & 0x80) == 0) { sys(c, "对方没有摊位"); return self(c); }
        for (int[] g : goods) {
            int[] offer = owner.stall.get(g[0]);
            Item it = owner.bag.get(g[0]);
            if (offer == null || it == null) { sys(c, "物品已卖完"); continue; }
            if (offer[1] != g[2]) { sys(c, "价格已改变"); continue; }
            int n = Math.min(g[1], Math.min(offer[0], it.count)), cost = n * offer[1];
            if (n <= 0) continue;
            if (c.money < cost) { sys(c, "金钱不足"); continue; }
            if (!give(c, it.tpl, n)) { sys(c, "背包已满"); continue; }
            c.money -= cost; owner.money += cost;
            String what = it.t().name + "x" + n;
            if ((offer[0] -= n) <= 0) owner.stall.remove(g[0]);
            it.equipped = false;
            take(owner, it, n);
            sys(c, "买入" + what + ",花费" + cost + "铜");
            sys(owner, c.name + "买走了" + what + ",收入" + cost + "铜");
        }
        if (owner.stall.isEmpty()) owner.flags &= ~0x80;
        touch(owner);
        return self(c);
    }

    byte[] viewStall(Chr owner) {
        Out o = new Out().b(23);
        if (owner == null || (owner.flags & 0x80) == 0) return o.b(0).bytes();
        o.b(owner.stall.size());
        for (Map.Entry<Integer, int[]> e : owner.stall.entrySet()) {
            Item it = owner.bag.get(e.getKey());
            item(o, it, Math.min(it.count, e.getValue()[0]), e.getValue()[1], false);
            o.i(e.getValue()[1]);
        }
        return o.bytes();
    }

    byte[] warehouse(Chr c) {
        Out o = new Out().b(41).b(c.warehouse.size());
        for (Item w : c.warehouse.values()) o.utf(w.t().name).b(Math.min(w.count, 127)).b(w.slot);
        return o.bytes();
    }

    byte[] specials(Chr c) {
        Out o = new Out().b(42).b(c.specials.size());
        for (Item s : c.specials.values()) o.utf(s.t().name + "x" + s.count).b(s.slot).utf(s.t().desc);
        return o.bytes();
    }

    // ---- arena ----
    byte[] arenaSet(Chr c, int stake, int max, String slogan) {
        c.flags |= 4; c.arenaId = c.id;
        c.arenaStake = Math.max(0, stake); c.arenaMax = Math.max(1, Math.min(5, max)); c.arenaCount = 0; c.arenaSlogan = slogan;
        touch(c);
        sys(c, "擂台已摆好,押金" + c.arenaStake + "铜");
        return self(c);
    }

    byte[] arenaInfo(Chr owner) {
        Out o = new Out().b(50);
        if (owner == null || (owner.flags & 4) == 0) return o.bytes();
        return o.i(owner.id).utf("擂主:" + owner.name + " Lv" + owner.level + "\n押金:" + owner.arenaStake + "铜\n挑战:"
            + owner.arenaCount + "/" + owner.arenaMax + "\n" + owner.arenaSlogan).bytes();
    }

    byte[] challenge(Chr c, Chr owner) {
        Out o = new Out().b(51);
        if (owner == null || (owner.flags & 4) == 0) return o.utf("擂台已经关闭").bytes();
        if (owner == c) return o.utf("不能挑战自己").bytes();
        if (c.money < owner.arenaStake) return o.utf("金钱不足,押金" + owner.arenaStake + "铜").bytes();
        if (running(owner) != null || running(c) != null) return o.utf("擂主正在战斗").bytes();
        Battle b = duel(c, owner, owner.id, owner.arenaStake);
        if (b == null) return o.utf("不能挑战" + owner.name).bytes();
        c.money -= owner.arenaStake;
        if (++owner.arenaCount >= owner.arenaMax) { owner.flags &= ~4; owner.arenaId = 0; touch(owner); }
        return o.utf("挑战" + owner.name + "开始! 押金" + b.stake + "铜").bytes();
    }

    // ---- battle ----
    Battle battleOf(Chr c) {
        Battle b = battles.get(c.battleId);
        if (b == null) c.battleId = 0;
        return b;
    }

    Battle running(Chr c) {
        Battle b = battleOf(c);
        return b == null || b.over ? null : b;
    }

    Battle newBattle() {
        Battle b = new Battle();
        b.id = nextBattleId++;
        b.roundStart = System.currentTimeMillis();
        battles.put(b.id, b);
        return b;
    }

    // side 0 takes slots 10..19, side 1 slots 0..9
    void enlist(Battle b, Chr u, int side) {
        Fighter f = new Fighter();
        f.u = u; f.side = side;
        int n = 0;
        for (Fighter o : b.fighters) if (o.side == side) n++;
        f.slot = (side == 0 ? 10 : 0) + n;
        b.fighters.add(f);
        if (!f.monster()) { u.battleId = b.id; u.flags |= 1; touch(u); }
    }

    void randomBattle(Chr c, int tile) {
        GameMap m = maps.get(c.mapId);
        if (running(c) != null || c.leaderId != 0 && c.leaderId != c.id) return;
        if (tile < 0 || tile >= m.rates.length || m.rates[tile] <= 0) return;   // no monsters in town
        Battle b = newBattle();
        for (Chr p : team(c)) if (p.mapId == c.mapId && running(p) == null) enlist(b, p, 0);
        int n = 1 + random.nextInt(3);
        for (int i = 0; i < n; i++) {
            Object[] k = MONSTERS[random.nextInt(MONSTERS.length)];
            Chr u = new Chr();
            u.id = 101 + i; u.name = (String) k[0]; u.level = (Integer) k[1]; u.hp = u.maxHp = (Integer) k[2];
            u.mp = u.maxMp = 0; u.imageId = (Integer) k[3]; u.profession = 0; u.flags = 1;
            enlist(b, u, 1);
        }
        for (Fighter f : b.fighters) if (!f.monster() && f.u != c) f.u.inbox.add(new Rec(11, teamId(f.u), 0, 0, b.id));
    }

    Battle duel(Chr a, Chr t, int arenaOwner, int stake) {
        if (running(a) != null || running(t) != null || a.mapId != t.mapId || team(a).contains(t)) { sys(a, t.name + "不能决斗"); return null; }
        Battle b = newBattle();
        b.duel = true; b.arenaOwner = arenaOwner; b.stake = stake; b.challenger = a.id;
        for (Chr p : team(a)) if (p.mapId == a.mapId && running(p) == null) enlist(b, p, 0);
        for (Chr p : team(t)) if (p.mapId == t.mapId && running(p) == null) enlist(b, p, 1);
        for (Fighter f : b.fighters) if (f.u.session != 0) f.u.inbox.add(new Rec(11, teamId(f.u), 0, 0, b.id));
        sys(t, a.name + "向你发起决斗");
        return b;
    }

    static int teamId(Chr c) { return c.leaderId != 0 ? c.leaderId : c.id; }

    byte[] battleStart(Chr c) {
        Battle b = battleOf(c);
        if (b == null || b.over) { c.battleId = 0; return new byte[] { 35 }; }
        return battlePacket(c, b);
    }

    // packet 37: the battle as this player sees it (a spectator is not in the list: slot -1)
    byte[] battlePacket(Chr v, Battle b) {
        Out o = new Out().b(37).i(now()).b(b.round).s(0).i(TURN_MS - (int) (System.currentTimeMillis() - b.roundStart)).i(2).b(0);
        List<Fighter> list = new ArrayList<>();
        for (Fighter f : b.fighters) if (f.up() || f.u == v && !f.fled) list.add(f);
        o.s(list.size());
        for (Fighter f : list) { unit(o, f.u, 0, 0, f.side == 0 ? 0 : 2); o.b(f.slot); }
        o.b(0);               // GameState.readPlayers(battle): unlimitedActions
        o.s(0).s(0).b(0);     // no map data, no objects, no images
        o.b(0);               // reward flag
        return trailer(o, v);
    }

    byte[] battlePoll(Chr c, int round, List<Rec> plans) {
        Battle b = battleOf(c);
        if (b == null && c.watching != 0) b = battles.get(c.watching);
        if (b == null) return new byte[] { 35 };
        Fighter f = b.fighter(c.id);
        if (f == null) {   // spectator
            Integer seen = b.spectators.get(c.id);
            if (seen == null) { c.watching = 0; return new byte[] { 35 }; }
            if (seen < b.resolved) {
                b.spectators.put(c.id, b.resolved);
                if (b.over) stopWatching(c, b);
                return roundPacket(c, b, b.over ? 3 : -1, null);
            }
            if (b.over) { stopWatching(c, b); return new byte[] { 35 }; }
            resolveIfReady(b);
            return waiting(c);
        }
        if (f.done) { c.battleId = 0; return new byte[] { 35 }; }
        if (!b.over && round == b.round && f.up() && !b.plans.containsKey(c.id)) {
            List<Rec> mine = new ArrayList<>();
            for (Rec p : plans) if (p.type == 25 && p.target == c.id && mine.size() < 2) mine.add(p);
            b.plans.put(c.id, mine);
        }
        resolveIfReady(b);
        if (f.seen < b.resolved) {
            f.seen = b.resolved;
            if (f.outcome != -1) { f.done = true; c.battleId = 0; }
            return roundPacket(c, b, f.outcome, f.reward);
        }
        return waiting(c);
    }

    void stopWatching(Chr c, Battle b) {
        b.spectators.remove(c.id);
        c.watching = 0; c.flags &= ~0x10; touch(c);
    }

    // 31: still waiting for another player's plan
    byte[] waiting(Chr c) { return trailer(new Out().b(31).i(now()).b(0).s(0).b(0), c); }

    // packet 33: the records of the last round, the outcome, then the reward block or the chat
    byte[] roundPacket(Chr v, Battle b, int outcome, Reward rw) {
        Out o = new Out().b(33).i(now()).b(b.round).s(0).i(TURN_MS).s(b.last.size());
        for (Rec r : b.last) o.rec(r);
        o.b(outcome);
        if (outcome == -1 || rw == null) return trailer(o.b(0), v);
        o.b(1).i(rw.copper).i(rw.honor).i(rw.exp).b(v.level).b(rw.items.size());
        for (String name : rw.items) o.utf(name).b(1);
        // AppConfig.readUpdates reads to the end, so no chat follows a reward
        Fighter me = b.fighter(v.id);
        List<Chr> side = new ArrayList<>();
        for (Fighter f : b.fighters) if (!f.monster() && me != null && f.side == me.side) side.add(f.u);
        o.b(side.size());
        for (Chr u : side) o.i(u.id).i(u.hp).i(u.mp).s(u.level);
        return o.bytes();
    }

    boolean needsPlan(Fighter f) { return !f.monster() && !f.u.bot && f.u.session != 0 && f.up(); }

    void resolveIfReady(Battle b) {
        if (b.over) return;
        boolean ready = System.currentTimeMillis() - b.roundStart > TURN_MS + 5000;
        if (!ready) {
            ready = true;
            for (Fighter f : b.fighters) if (needsPlan(f) && !b.plans.containsKey(f.u.id)) ready = false;
        }
        if (ready) resolve(b);
    }

    // one round: the players' plans in slot order, then whoever has no plan (monsters, bots) attacks
    void resolve(Battle b) {
        List<Rec> out = new ArrayList<>();
        for (Fighter f : b.fighters) {
            f.defending = false;
            for (Rec p : b.plans.getOrDefault(f.u.id, new ArrayList<>())) if (p.sub == 3) f.defending = true;
        }
        List<Fighter> order = new ArrayList<>();
        for (Fighter f : b.fighters) if (!f.monster()) order.add(f);
        for (Fighter f : b.fighters) if (f.monster()) order.add(f);
        for (Fighter f : order) {
            if (!f.up() || !b.sideUp(0) || !b.sideUp(1)) continue;
            List<Rec> mine = b.plans.get(f.u.id);
            if (mine == null || !needsPlan(f)) { attack(b, f, -1, out); continue; }
            for (Rec p : mine) if (f.up() && b.sideUp(0) && b.sideUp(1)) act(b, f, p, out);
        }
        b.plans.clear();
        b.last = out;
        b.resolved = b.round++;
        b.roundStart = System.currentTimeMillis();
        boolean a = b.sideUp(0), z = b.sideUp(1);
        if (a && z && b.round < MAX_ROUNDS) return;
        b.over = true;
        int winner = a && !z ? 0 : z && !a ? 1 : -1;
        for (Fighter f : b.fighters) {
            if (f.monster()) continue;
            if (!f.fled) {
                f.outcome = winner == -1 ? 3 : winner == f.side ? 0 : 1;
                if (f.outcome == 0) f.reward = reward(b, f);
                finish(f);
            }
            if (f.u.bot) f.done = true;
        }
    }

    void finish(Fighter f) {
        Chr u = f.u;
        u.hp = u.bot ? u.maxHp : Math.max(1, u.hp);
        u.flags &= ~1;
        if (u.bot) u.battleId = 0;
        touch(u);
    }

    Reward reward(Battle b, Fighter w) {
        Reward rw = new Reward();
        Chr u = w.u;
        for (Fighter f : b.fighters) {
            if (f.side == w.side) continue;
            if (f.monster()) {
                rw.copper += 4 + f.u.level * 6;
                rw.exp += f.u.level * 12;
                if (random.nextInt(2) == 0 && give(u, 50, 1)) rw.items.add("狼皮");
            } else rw.honor += 5;
        }
        if (b.arenaOwner != 0) {
            Chr owner = characters.get(b.arenaOwner);
            if (u.id == b.challenger) { rw.copper += 2 * b.stake; owner.money = Math.max(0, owner.money - b.stake); }
            else if (u.id == b.arenaOwner) rw.copper += b.stake;
        }
        u.money += rw.copper; u.honor += rw.honor; u.exp += rw.exp;
        while (u.exp >= u.expNext) {
            u.exp -= u.expNext; u.level++; u.expNext = u.level * 100;
            u.maxHp += 10; u.maxMp += 5; u.hp = u.maxHp; u.mp = u.maxMp;
        }
        return rw;
    }

    Fighter enemy(Battle b, Fighter f, int slot) {
        Fighter t = b.at(slot);
        if (t != null && t.side != f.side) return t;
        List<Fighter> l = new ArrayList<>();
        for (Fighter o : b.fighters) if (o.side != f.side && o.up()) l.add(o);
        return l.isEmpty() ? null : l.get(random.nextInt(l.size()));
    }

    void attack(Battle b, Fighter f, int slot, List<Rec> out) {
        Fighter t = enemy(b, f, slot);
        if (t == null) return;
        int atk = f.monster() ? 3 + f.u.level * 3 : 6 + f.u.level * 2 + power(f.u, 4);
        int def = t.monster() ? 0 : t.u.level / 2 + power(t.u, 5);
        int dmg = Math.max(1, atk - def + random.nextInt(4));
        if (t.defending) dmg = Math.max(1, dmg / 2);
        hit(t, -dmg, f, 1, out);
    }

    void hit(Fighter t, int change, Fighter f, int kind, List<Rec> out) {
        int before = t.u.hp;
        t.u.hp = Math.max(0, Math.min(t.u.maxHp, t.u.hp + change));
        out.add(new Rec(21, f.slot, kind, t.slot, t.u.hp - before));
        if (t.u.hp == 0) out.add(new Rec(22, t.slot, 0, 0, 0));
    }

    void act(Battle b, Fighter f, Rec p, List<Rec> out) {
        Chr u = f.u;
        switch (p.sub) {
            case 2: {   // skill: must sit in a skill slot and cost its mp
                Tpl s = TEMPLATES.get(p.value);
                int cost = p.value == 30 ? 6 : 5;
                if (s == null || s.kind != 3 || slotOf(u, s.id) < 0 || u.mp < cost) { attack(b, f, p.arg, out); return; }
                u.mp -= cost;
                if (s.id == 31) { Fighter t = b.at(p.arg); hit(t != null && t.side == f.side ? t : f, s.power, f, 2, out); }
                else { Fighter t = enemy(b, f, p.arg); if (t != null) hit(t, -(s.power + u.level * 3), f, 2, out); }
                return;
            }
            case 7: {   // item from the bag, by template id
                Item it = find(u.bag, p.value);
                if (it == null || it.t().kind != 6 && it.t().kind != 7) { out.add(new Rec(21, f.slot, 7, f.slot, 0)); return; }
                Fighter t = b.at(p.arg);
                if (t == null || t.side != f.side) t = f;
                take(u, it, 1);
                if (it.tpl == 11) { t.u.mp = Math.min(t.u.maxMp, t.u.mp + it.t().power); out.add(new Rec(21, f.slot, 7, t.slot, 0)); }
                else hit(t, it.t().power, f, 7, out);
                return;
            }
            case 6:     // flee: monsters let 7 in 10 go, players half
                out.add(new Rec(21, f.slot, 6, f.slot, 0));
                if (random.nextInt(10) < (b.duel ? 5 : 7)) {
                    f.fled = true; f.outcome = 3;
                    out.add(new Rec(22, f.slot, 0, 0, 0));
                    finish(f);
                }
                return;
            case 3: case 5:
                out.add(new Rec(21, f.slot, p.sub, f.slot, 0));
                return;
            default:
                attack(b, f, p.arg, out);
        }
    }

    byte[] spectate(Chr c, Chr w) {
        Battle b = w == null ? null : battleOf(w);
        if (b == null || b.over || b.fighter(c.id) != null || running(c) != null) return new Out().b(46).utf("对方没有在战斗").bytes();
        b.spectators.put(c.id, b.resolved);
        c.watching = b.id; c.flags |= 0x10; touch(c);
        return battlePacket(c, b);
    }

    byte[] leaveBattle(Chr c) {
        Battle b = battles.get(c.watching);
        if (b != null) stopWatching(c, b);
        c.watching = 0;
        return new byte[] { 47 };
    }

    // ---- seed ----
    Chr newChr(String name, int raceGender, int mapId, int entry) {
        Chr c = new Chr();
        c.id = nextPlayerId++; c.name = name; c.raceGender = raceGender; c.imageId = raceGender;
        c.mapId = mapId;
        int[] e = maps.get(mapId).entries[entry];
        c.x = e[0]; c.y = e[1]; c.dir = 1;
        c.hp = c.maxHp = 60; c.mp = c.maxMp = 20;
        characters.put(c.id, c);
        return c;
    }

    Account account(String user, String pw, String phone, Chr c) {
        Account a = new Account();
        a.user = user; a.password = pw; a.phone = phone; a.playerId = c.id;
        accounts.put(user, a);
        return a;
    }

    // rows: '.' grass, '=' road, 's' sand, 'f' forest, 'F' forest that blocks, '~' water, '#' wall
    GameMap map(int id, String name, String notice, String[] rows, int[] rates, int[][] entries) {
        GameMap m = new GameMap();
        m.id = id; m.name = name; m.notice = notice; m.h = rows.length; m.w = rows[0].length();
        m.tiles = new byte[m.h][m.w];
        for (int y = 0; y < m.h; y++)
            for (int x = 0; x < m.w; x++) {
                char ch = rows[y].charAt(x);
                m.tiles[y][x] = (byte) (ch == 'F' ? 3 | 0x80 : ".=sf~#".indexOf(ch));
            }
        m.rates = new byte[16];
        for (int i = 0; i < rates.length; i++) m.rates[i] = (byte) rates[i];
        m.entries = entries;
        maps.put(id, m);
        return m;
    }

    Chr npc(GameMap m, int id, String name, String title, int x, int y, int script) {
        Chr n = new Chr();
        n.id = id; n.name = name; n.title = title; n.x = x; n.y = y; n.dir = 2; n.mapId = m.id;
        n.hp = n.maxHp = 100; n.level = 10; n.profession = 0; n.imageId = 50 + id; n.bot = true;
        m.npcs.add(n);
        m.triggers.add(new int[] { x, y, 3, 0, script, 0 });
        return n;
    }

    void seed() {
        GameMap village = map(1, "新手村", "欢迎来到新手村,向东出村", new String[] {
            "################",
            "#..............#",
            "#..f.......f...#",
            "#..............#",
            "#...~~.........#",
            "#...~~.........#",
            "#===============",
            "#..............#",
            "#....ss........#",
            "#..f......f....#",
            "#..............#",
            "################" }, new int[16], new int[][] { { 3, 6 }, { 14, 6 } });
        village.objects.add(new int[] { 2, 2, 2 });
        village.objects.add(new int[] { 12, 2, 2 });
        village.objects.add(new int[] { 7, 9, 1 });
        village.objects.add(new int[] { 13, 9, 3 });
        village.triggers.add(new int[] { 15, 6, 2, 0, 3, 0 });   // east gate -> field, entry 0
        npc(village, 1, "村长", "村长", 5, 3, 1);
        npc(village, 2, "仓库管理员", "仓库", 9, 3, 2);
        GameMap field = map(3, "野外", "小心野兽", new String[] {
            "FFFFFFFFFFFFFFFF",
            "F..............F",
            "F...ff.....ss..F",
            "F..............F",
            "F.....~~~......F",
            "F.....~~~......F",
            "==.............F",
            "F..............F",
            "F...ff.........F",
            "F.........ff...F",
            "F..............F",
            "FFFFFFFFFFFFFFFF" }, new int[] { 10, 0, 5, 20 }, new int[][] { { 1, 6 } });
        field.objects.add(new int[] { 12, 3, 3 });
        field.triggers.add(new int[] { 0, 6, 2, 0, 1, 1 });      // west gate -> village, entry 1

        Chr hero = newChr("勇者", 0, 1, 0);
        hero.level = 3; hero.expNext = 300; hero.exp = 40; hero.money = 500; hero.honor = 10;
        hero.hp = hero.maxHp = 80; hero.mp = hero.maxMp = 30;
        hero.guild = "勇者公会"; hero.guildRank = 2;
        hero.bag.put(0, new Item(0, 10, 5));
        hero.bag.put(1, new Item(1, 11, 3));
        hero.bag.put(2, new Item(2, 20, 1));
        hero.bag.get(2).equipped = true;
        hero.bag.put(3, new Item(3, 21, 1));
        hero.bag.put(4, new Item(4, 30, 1));
        hero.bag.put(5, new Item(5, 31, 1));
        hero.bag.put(6, new Item(6, 40, 2));
        hero.skillSlots[0] = 30;
        hero.warehouse.put(0, new Item(0, 50, 4));
        hero.specials.put(COUPON, new Item(COUPON, 90, 2));
        account("test", "12345678", "13800000000", hero);

        Chr other = newChr("路人甲", 3, 1, 0);   // a bot with a stall and an arena
        other.x = 8; other.y = 7; other.dir = 0; other.bot = true;
        other.level = 5; other.hp = other.maxHp = 100; other.mp = other.maxMp = 20; other.money = 300;
        other.guild = "勇者公会";
        other.bag.put(0, new Item(0, 10, 5));
        other.bag.put(1, new Item(1, 40, 2));
        other.bag.put(2, new Item(2, 20, 1));
        other.bag.get(2).equipped = true;
        other.stall.put(0, new int[] { 5, 15 });
        other.stall.put(1, new int[] { 2, 60 });
        other.title = "好货便宜卖";
        other.flags = 0x80 | 4; other.arenaId = other.id;
        other.arenaStake = 50; other.arenaMax = 3; other.arenaSlogan = "来挑战我吧";
        hero.friends.add(other.id);
        other.friends.add(hero.id);
        guildNotices.put("勇者公会", "本周六公会战,请准时参加");
        Mail m = new Mail();
        m.id = nextMailId++; m.from = other.name; m.text = "欢迎! 有事找我"; m.time = "2024-01-01 12:00";
        hero.mailbox.add(m);
    }
}
