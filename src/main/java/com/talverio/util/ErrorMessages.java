/*
 * Supplies the string resource id for the network timeout error message.
 */
package com.talverio.util;

import com.talverio.R;

public class ErrorMessages {

    public static int getTimeoutMessageId() {
        return R.string.network_err_timeout;
    }
}
