// Stands in for the IM SDK (com.alibaba.mobileim / wxlib).
package com.alibaba.mobileim.login;

public enum YWLoginState {
    idle
}
