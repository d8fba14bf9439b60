package com.mirinex.proxycontrols;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int button_selector=0x7f020001;
        public static final int button_selector2=0x7f020002;
        public static final int ic_launcher=0x7f020003;
    }
    public static final class id {
        public static final int addbookmarksadress=0x7f060001;
        public static final int addbookmarkstitle=0x7f060000;
        public static final int addressbar=0x7f060013;
        public static final int bookmarks=0x7f060019;
        public static final int buttonlayout=0x7f060016;
        public static final int fileslistview=0x7f06000f;
        public static final int ftsetting=0x7f060007;
        public static final int ftstart=0x7f060005;
        public static final int ftstop=0x7f060006;
        public static final int goback=0x7f060017;
        public static final int goforward=0x7f060018;
        public static final int gohomepage=0x7f06001a;
        public static final int gourl=0x7f060014;
        public static final int inselect=0x7f06000b;
        public static final int intocontrols=0x7f060009;
        public static final int inview=0x7f06000c;
        public static final int outselect=0x7f06000d;
        public static final int outview=0x7f06000e;
        public static final int pb=0x7f060015;
        public static final int proxyftstart=0x7f060003;
        public static final int proxyftstop=0x7f060004;
        public static final int proxystatus=0x7f060002;
        public static final int restartft=0x7f060010;
        public static final int rootlayout=0x7f060011;
        public static final int search=0x7f06001d;
        public static final int searchlayout=0x7f06001c;
        public static final int selectcontrolsLayout=0x7f06000a;
        public static final int setting=0x7f060008;
        public static final int webview=0x7f06001b;
        public static final int webviewLinearLayout1=0x7f060012;
    }
    public static final class layout {
        public static final int addbookmarks=0x7f030000;
        public static final int main=0x7f030001;
        public static final int selectcontrols=0x7f030002;
        public static final int set_ftsetting_main=0x7f030003;
        public static final int webview=0x7f030004;
    }
    public static final class string {
        public static final int FtSetting=0x7f050002;
        public static final int ProxyCotrols=0x7f050001;
        public static final int Setting=0x7f050003;
        public static final int WebSetting=0x7f050004;
        public static final int app_name=0x7f050000;
        public static final int autostart=0x7f05000f;
        public static final int filenoExecute=0x7f05000c;
        public static final int filenofound=0x7f05000b;
        public static final int ftscript=0x7f05000d;
        public static final int ftstatus=0x7f05000e;
        public static final int httpsout=0x7f050012;
        public static final int installTs=0x7f050006;
        public static final int installTs2=0x7f050007;
        public static final int installTsFirst=0x7f050005;
        public static final int proxynoExecute=0x7f05000a;
        public static final int proxynofound=0x7f050009;
        public static final int uninstallTs=0x7f050008;
        public static final int videoout=0x7f050011;
        public static final int wlanout=0x7f050010;
    }
    public static final class xml {
        public static final int ftsetting=0x7f040000;
        public static final int setting=0x7f040001;
        public static final int websetting=0x7f040002;
    }
}
