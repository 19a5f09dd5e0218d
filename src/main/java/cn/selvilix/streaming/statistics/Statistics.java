/*
 * Builds analytics events for SDK launch, speed tests, overlay views and clicks, and passes them
 * to the StatisticsManager singleton, which adds the common fields and stores them for upload.
 * Play events go to the manager's play tracking instead. Every method here calls
 * StatisticsManager.getInstance(), so StatisticsManager.init must run first, because the instance
 * is null until then.
 */
package cn.selvilix.streaming.statistics;

import cn.selvilix.streaming.data.ClickStatisticalData;
import cn.selvilix.streaming.data.PlayStatisticalData;

public class Statistics {
	private static final String TAG = Statistics.class.getSimpleName();
	private static final boolean DEBUG = false;


    public static void reportLaunch(int result) {
        Stat stat = new Stat("sdk_launch");
        stat.putLong("result", result);

        StatisticsManager.getInstance().report(stat);
    }


    public static void reportSpeed(long speed,int result,long startTime,String startNetwork) {
        Stat stat = new Stat("sdk_speed");
        stat.putLong("ts", startTime);
        stat.putString("network", startNetwork);
        stat.putLong("result", result);
        // A speed of 0 leaves the field out. Any other value is divided by 1024 using integer
        // division, so 3000 becomes 2.
        if(speed != 0){
            stat.putLong("speed", speed / 1024);
        }

        StatisticsManager.getInstance().report(stat);
    }

    /**
     * When begin is true, the manager saves the play and starts its periodic backup. When false,
     * the play is turned into an "sdk_play" stat and its saved row is removed.
     */
    public static void reportPlay(PlayStatisticalData info,boolean begin) {
        if(begin){
            StatisticsManager.getInstance().createPlay(info);
        }else{
            StatisticsManager.getInstance().completePlay(info);
        }
    }

    public static void reportLayer(ClickStatisticalData info) {
        reportLayerOrClickStat("sdk_view",info);
    }

    public static void reportClick(ClickStatisticalData info) {
        reportLayerOrClickStat("sdk_click",info);
    }

    private static void reportLayerOrClickStat(String typeName,ClickStatisticalData info) {
        Stat stat = new Stat(typeName);
        stat.putLong("layerType", info.layerType);
        stat.putLong("layerId", info.layerId);
        stat.putLong("sourceId", info.sourceId);
        // The button id is added only for click events, not view events.
        if(typeName.equals("sdk_click")){
            stat.putLong("button", info.btnId);
        }

        // The session and appId fields are written together, and only when a session is present.
        if(info.session != null){
            stat.putString("session", info.session);
            stat.putLong("appId", info.appId);
        }

        StatisticsManager.getInstance().report(stat);
    }
}
