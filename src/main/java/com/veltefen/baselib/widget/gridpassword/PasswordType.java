package com.veltefen.baselib.widget.gridpassword;

/**
 * What a GridPasswordView accepts: NUMBER takes digits only.
 */
public enum PasswordType {
    NUMBER
}
