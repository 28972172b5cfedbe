package example;

import java.text.SimpleDateFormat;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Db;
import standin.FormRun;
import standin.Host;

/**
 * Plays the user on the stand-in host: opens stored bid bill JJ-0001, changes its bid dates through
 * the date dialog and confirms, then prints what the forms showed and what was stored.
 */
public class BidDateExample {
    public static void main(String[] args) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Db.load(args.length > 0 ? args[0] : "example/biddate.json");
        Host.setNow(f.parse("2026-12-01 09:00:00"));

        FormRun bill = Host.open("sou_bidbill", 1001L, null);
        bill.operate("bidalertdate");
        FormRun dialog = bill.child();
        dialog.set("enrolldate", "2026-12-10 18:00:00");
        dialog.operate("confirm");

        System.out.println("== date dialog");
        dialog.log().forEach(line -> System.out.println("  " + line));
        System.out.println("== bid bill form");
        bill.log().forEach(line -> System.out.println("  " + line));
        DynamicObject stored = Db.get("sou_bidbill", 1001L);
        System.out.println("== stored bid bill " + stored.getString("billno"));
        for (String field : new String[] {"enrolldate", "opendate", "resultdate", "delidate1"}) {
            System.out.println("  " + field + " = " + f.format(stored.getDate(field)));
        }
        System.out.println("  bidstatus = " + stored.getString("bidstatus"));
        System.out.println("== stored notice GG-0001: duedate = " + f.format(Db.get("sou_notice", 501L).getDate("duedate")));
    }
}
