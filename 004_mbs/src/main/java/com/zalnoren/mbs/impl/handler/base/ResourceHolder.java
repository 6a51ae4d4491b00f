package com.zalnoren.mbs.impl.handler.base;

/**
 * Error pages of the handlers. The class is also the anchor of the page resources that
 * MBrowserHttpURLConnection looks up by name ("&lt;errName&gt;.html").
 */
public class ResourceHolder {

    /** Page shown when the server answered with an error code. */
    public static String loadDefaultErr(int code, String msg) {
        String title = code + (msg != null ? " " + msg : "");
        return "<HTML><HEAD><TITLE>" + escape(title) + "</TITLE></HEAD><BODY>"
                + "<H2>The page cannot be displayed</H2>"
                + "<P>The server answered: " + escape(title) + "</P></BODY></HTML>";
    }

    private static String escape(String s) {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
