package com.telvovia.api;

/**
 * Drawable resource identifiers. Each value is a key resolved through Resources. The values are
 * reassigned when resources are regenerated, so never persist them or compare them across builds.
 */
public final class R$drawable {
    public static final int g_rating_img = 2131165314;
    public static final int ic_classification_ctc = 2131165319;
    public static final int ic_system_update_black_24dp = 2131165331;
    public static final int m_rating_img = 2131165336;
    public static final int ma_15_rating_img = 2131165337;
    public static final int notification_action_background = 2131165355;
    public static final int notification_bg = 2131165356;
    public static final int notification_bg_low = 2131165357;
    public static final int notification_bg_low_normal = 2131165358;
    public static final int notification_bg_low_pressed = 2131165359;
    public static final int notification_bg_normal = 2131165360;
    public static final int notification_bg_normal_pressed = 2131165361;
    public static final int notification_icon_background = 2131165362;
    public static final int notification_template_icon_bg = 2131165363;
    public static final int notification_template_icon_low_bg = 2131165364;
    public static final int notification_tile_bg = 2131165365;
    public static final int notify_panel_notification_icon_bg = 2131165366;
    public static final int pg_rating_img = 2131165367;
    public static final int r18_rating_img = 2131165368;
    public static final int x18_rating_img = 2131165374;
}
