/*
 * Holds the URL fragments nokeClient joins as MAIN_URL + COMPANY_PLACEHOLDER + section + command,
 * e.g. login's path ends in noke/user/auth/. Each fragment ends with a slash, so plain
 * concatenation yields well-formed paths. The fields are public static and not final, so assigning
 * any of them at runtime changes the URL of every request built afterwards.
 */
package com.wa.amalgam.nokeClient;

public class nokeClientDefines {

    /**
     * Every command appends fragments to this string directly, so it must end with a slash.
     */
    public static String MAIN_URL = "http://192.168.1.110:5000/";

    public static String COMPANY_PLACEHOLDER = "noke/";
    public static String SECTION_USER = "user/";
    public static String COMMAND_LOGIN = "auth/";
    public static String COMMAND_NEWUSER = "newuser/";
    public static String COMMAND_GETUSER = "getuser/";

    public static String SECTION_LOCKS = "locks/";
    public static String COMMAND_GETLOCKS = "getlocks/";
    public static String COMMAND_REMOVELOCKS = "removelock/";
    public static String COMMAND_REMOVELOCK = "removelock/";
    public static String COMMAND_GETPADLOCK = "getpadlock/";
    public static String COMMAND_NEWPADLOCK = "newpadlock/";
    public static String COMMAND_DECIPHER = "decipher/";

    public static String SECTION_ACTIVITY = "activity/";
    public static String COMMAND_GETACTIVITY = "getactivity/";

    public static String SECTION_GROUP = "group/";
    public static String COMMAND_GETGROUP = "getgroup/";
    public static String COMMAND_NEWGROUP = "newgroup/";
    public static String COMMAND_ADDLOCKTOGROUP = "addlock/";


    public static String SECTION_GROUPS = "groups/";
    public static String COMMAND_GETGROUPS = "getgroups/";

    public static String SECTION_COMPANY = "company/";
    public static String COMMAND_GETCOMPANY = "getcompany/";

    public static String COMMAND_GETUSERS = "getusers/";

    public static String COMMAND_GETGROUPPADLOCK = "getgrouppadlock/";

    public static String COMMAND_GETGROUPUSER = "getgroupuser/";


}
