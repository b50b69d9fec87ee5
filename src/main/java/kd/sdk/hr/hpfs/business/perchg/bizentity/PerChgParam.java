/*
 * Plain data holder with no logic; the tests read bizInfoList from the billdata object of each
 * published message.
 */
package kd.sdk.hr.hpfs.business.perchg.bizentity;

import java.util.List;

/**
 * A person-change request: the calling application and user, the bills it carries and the queue
 * that receives the result.
 */
public class PerChgParam {

    private String appId;

    private Long userId;

    /**
     * Each message published by the intern-to-formal plug-in holds one bill: the tests read only
     * the first entry, and two bills in one operation give two messages.
     */
    private List<PerChgBizInfo> bizInfoList;

    private String resultCallBackQueue;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public List<PerChgBizInfo> getBizInfoList() {
        return bizInfoList;
    }

    public void setBizInfoList(List<PerChgBizInfo> bizInfoList) {
        this.bizInfoList = bizInfoList;
    }

    public String getResultCallBackQueue() {
        return resultCallBackQueue;
    }

    public void setResultCallBackQueue(String resultCallBackQueue) {
        this.resultCallBackQueue = resultCallBackQueue;
    }
}
