package com.obvetor.ibks_config_tool.utilities;

/**
 * Contains all the definitions required by the multiple classes
 */
public class Constants {

    /** Intent request codes */
    public static final int REQUEST_CODE_PICK_ACCOUNT = 1000;
    public static final int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 1002;

    /*
     * Prefix for selecting the authorization scopes used by the code.
     */
    public static final String AUTH_SCOPE =
            "oauth2:https://www.googleapis.com/auth/userlocation.beacon.registry";

    /**
     * The "oauth2:" prefix tells getToken that the rest is an OAuth2 scope.
     */
    public static final String AUTH_SCOPE_CLOUD_PLATFORM = "oauth2:https://www.googleapis.com/auth/cloud-platform";

    /**
     * Private constructor.
     * Stops the compiler from implicitly generating a public constructor.
     */
    private Constants () {
    }

    /**
     * Values for the scopetype of AuthorizedServiceTask, where only SCOPE_USERLOCATION is
     * compared.
     */
    public static final int SCOPE_USERLOCATION = 0;
    public static final int SCOPE_CLOUDPLATFORM = 1;

}
