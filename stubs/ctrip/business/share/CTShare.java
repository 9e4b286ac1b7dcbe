/** Stand-in for the host app's share component: hands the share model to Android's share sheet. */
package ctrip.business.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import ctrip.foundation.util.StringUtil;

public class CTShare {
    public enum CTShareType {
        CTShareTypeWeixinFriend, CTShareTypeWeixinCircle, CTShareTypeQQ, CTShareTypeSinaWeibo, CTShareTypeSystem
    }

    public enum CTShareResult {
        CTShareResultSuccess, CTShareResultFail
    }

    public interface CTShareDataSourceListener {
        CTShareModel getShareModel(CTShareType shareType);
    }

    public interface CTShareResultListener {
        void onShareResultBlock(CTShareResult result, CTShareType shareType, String shareContext);
    }

    private final Context context;
    private final String sourceTag;

    public CTShare(Context context, String sourceTag) {
        this.context = context;
        this.sourceTag = sourceTag;
    }

    // The share sheet offers every target Android has, so the type mask is not used.
    public void doCustomShare(CTShareDataSourceListener dataSource, CTShareResultListener resultListener, int shareTypes) {
        CTShareType type = CTShareType.CTShareTypeSystem;
        CTShareModel model = dataSource.getShareModel(type);
        StringBuilder text = new StringBuilder(model.getTitle());
        if (!StringUtil.emptyOrNull(model.getMessage())) {
            text.append('\n').append(model.getMessage());
        }
        if (!StringUtil.emptyOrNull(model.getWebPageUrl())) {
            text.append('\n').append(model.getWebPageUrl());
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, model.getTitle());
        send.putExtra(Intent.EXTRA_TEXT, text.toString());
        Intent chooser = Intent.createChooser(send, model.getTitle());
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        CTShareResult result = CTShareResult.CTShareResultSuccess;
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            result = CTShareResult.CTShareResultFail;
        }
        resultListener.onShareResultBlock(result, type, sourceTag);
    }
}
