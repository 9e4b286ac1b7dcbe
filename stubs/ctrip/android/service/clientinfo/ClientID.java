/** Stand-in for the host app's device id: random digits made once and kept in the preferences. */
package ctrip.android.service.clientinfo;

import java.util.Random;

import ctrip.base.component.CtripBaseApplication;
import ctrip.foundation.sp.SharedPreferenceUtil;
import ctrip.foundation.util.StringUtil;

public class ClientID {
    public static synchronized String getClientID() {
        CtripBaseApplication app = CtripBaseApplication.getInstance();
        String id = (String) SharedPreferenceUtil.get(app, "clientID", "");
        if (StringUtil.emptyOrNull(id)) {
            StringBuilder digits = new StringBuilder();
            Random random = new Random();
            for (int i = 0; i < 20; i++) {
                digits.append(random.nextInt(10));
            }
            id = digits.toString();
            SharedPreferenceUtil.put(app, "clientID", id);
        }
        return id;
    }
}
