/*
 * Feeds role events and a payment from Lua through callPlatformFunc and checks which roles the SDK
 * is told of, how numeric codes come out as text, and what role a payment carries.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quicksdk.Sdk;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayAndRoleTest {

    /**
     * Builds a submitExtendData request in which most numbers travel as strings while job, gender
     * and guildtitle are JSON integers.
     */
    private static String role(String event, String name, int level, int job, int gender, String guild, int title) throws Exception {
        return new JSONObject().put("func", "submitExtendData").put("event", event).put("roleId", "id" + name)
                .put("roleName", name).put("roleLevel", "" + level).put("zsLevel", "0").put("zoneId", "z1")
                .put("zoneName", "Zone1").put("vip", "2").put("createtime", "1700000000").put("job", job)
                .put("gender", gender).put("fight", "900").put("guild", guild).put("guildtitle", title).toString();
    }

    /** What the SDK was told of roles. */
    private static List<String> reported() throws InterruptedException {
        Phone.settle(0);
        return Phone.log(Sdk.TAG).stream().filter(m -> m.startsWith("setGameRoleInfo")).collect(Collectors.toList());
    }

    @Test
    public void rolesReachTheSdkByTheRulesAndPayCarriesTheLastOne() throws Exception {
        Phone.game();
        LuaJavaBridge.callPlatformFunc("{\"func\":\"login\"}");
        LuaJavaBridge.callPlatformFunc(role("createrole", "A", 1, 101, 201, "", 1000));
        // A createrole is reported with create=true. Here gender 201 reads 女, guildtitle 1000
        // reads 帮主, job 101 reads 法师, and an empty guild reads 无.
        assertEquals("setGameRoleInfo create=true server=z1/Zone1 role=idA/A level=1 vip=2 created=1700000000"
                + " gender=女 power=900 party=无 title=帮主 profession=101/法师", reported().get(0));
        LuaJavaBridge.callPlatformFunc(role("entergame", "A", 1, 101, 201, "", 1000));
        // Entering the game with the role just created adds no report.
        assertEquals(1, reported().size());
        LuaJavaBridge.callPlatformFunc(role("entergame", "B", 1, 102, 202, "Wolves", 300));
        // A different role entering is reported with create=false. Here gender 202 reads 男, title
        // 300 reads 副帮主, and job 102 reads 道士.
        assertEquals("setGameRoleInfo create=false server=z1/Zone1 role=idB/B level=1 vip=2 created=1700000000"
                + " gender=男 power=900 party=Wolves title=副帮主 profession=102/道士", reported().get(1));
        LuaJavaBridge.callPlatformFunc(role("levelchange", "B", 1, 100, 202, "Wolves", 7));
        LuaJavaBridge.callPlatformFunc(role("levelchange", "A", 5, 101, 201, "", 1000));
        // Neither event adds a report: B's levelchange keeps level 1, and A is no longer the role
        // in play.
        assertEquals(2, reported().size());
        LuaJavaBridge.callPlatformFunc(role("levelchange", "B", 2, 100, 202, "Wolves", 7));
        assertTrue(reported().get(2).endsWith("role=idB/B level=2 vip=2 created=1700000000 gender=男 power=900"
                + " party=Wolves title=无 profession=100/战士"));
        JSONObject missing = new JSONObject(role("entergame", "C", 1, 101, 201, "", 0));
        missing.remove("guildtitle");
        LuaJavaBridge.callPlatformFunc(missing.toString());
        // Without guildtitle the entergame for C is not reported; the count stays at 3.
        assertEquals(3, reported().size());

        LuaJavaBridge.callPlatformFunc("{\"func\":\"pay\",\"order\":\"o1\",\"money\":6}");
        Phone.settle(0);
        List<String> sdk = Phone.log(Sdk.TAG);
        // Money 6 becomes one item "6/600元宝", and the order id fills the cp order, external and
        // extras fields. The role carried is C, whose report never went out: the fields that
        // report would have filled read null, and party still reads Wolves.
        assertEquals("pay amount=6 count=1 goods=6/600元宝 callback=http://127.0.0.1:18765/dist/quick/payment/sku/game"
                + " cpOrder=o1 external=o1 extras=o1 role: server=z1/Zone1 role=idC/C level=1 vip=2"
                + " created=1700000000 gender=null power=null party=Wolves title=null profession=null/null",
                sdk.get(sdk.size() - 1));
        // After the pay request the log also holds "pay faile" under the hccq tag.
        assertTrue(Phone.log("hccq").contains("pay faile"));
    }
}
