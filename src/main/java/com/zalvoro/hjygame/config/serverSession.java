/*
 * Keeps one app-wide static profile object, null until some code assigns it.
 */
package com.zalvoro.hjygame.config;

import com.zalvoro.hjygame.personcenter.editinfo.PersonInformationVo;

public class serverSession {
    /**
     * refreshSayList in DetailSayFragment reads uid and device id from this field, so it must be
     * set before that call.
     */
    public static PersonInformationVo personinfo = null;//个人信息
}
