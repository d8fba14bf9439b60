/*
 * Main control screen for a proxy and its "ft" redirect rules. On creation it makes sure the ft
 * start script exists, offers to install the proxy if its directory is missing, then wires eight
 * buttons. Each start or stop button checks the needed script, builds newline-terminated command
 * text and hands it to Becall.runsu, with a Toast reporting the outcome. The status button gathers
 * output through Becall.runsugetmessage and shows it in a dialog. The last three buttons open
 * other activities.
 */
package com.mirinex.proxycontrols;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import unnamed.LogCatBroadcaster;

public class MainActivity extends Activity { 
    private Button ftstart,ftstop,ftsetting,setting,proxyftstart,proxyftstop,proxystatus,intocontrols; 
    /**
     * Every path hangs off the fixed app data root, and proxypath serves only as the test for
     * whether the proxy has been installed.
     */
    private String myrootpath="/data/data/com.mirinex.proxycontrols",proxypath=myrootpath+"/proxy";
	private String ftscriptDirpath=myrootpath+"/myscripts";
	private String ftstartpath=myrootpath+"/myscripts/ftstart.sh";
    /**
     * Flushes every rule in the iptables nat table, so stopping removes all nat redirects, not
     * just the ones the start script added.
     */
    private String ftstopStr="iptables -F -t nat";
    private String proxystartpath=myrootpath+"/proxy/scripts/proxystart.sh";
    private String proxystoppath=myrootpath+"/proxy/scripts/proxystop.sh";
    private String proxystatuspath=myrootpath+"/proxy/scripts/proxystatus.sh";
    
    /**
     * These File objects are built once, but exists() and canExecute() query the disk on each
     * call, so the checks see the current state.
     */
    private File ftscriptDir = new File(ftscriptDirpath);
    private File ftstartfile = new File(ftstartpath);
    private File proxyfile = new File(proxypath);
    @Override 
    public void onCreate(Bundle savedInstanceState) { 
    	LogCatBroadcaster.start(this);
        
    	super.onCreate(savedInstanceState); 
        setContentView(R.layout.main);
        //界面元件开发结构
        proxystatus=(Button)findViewById(R.id.proxystatus);
        proxyftstart=(Button)findViewById(R.id.proxyftstart);
        proxyftstop=(Button)findViewById(R.id.proxyftstop);
        ftstart=(Button)findViewById(R.id.ftstart);
        ftstop=(Button)findViewById(R.id.ftstop);
        ftsetting=(Button)findViewById(R.id.ftsetting);
        setting=(Button)findViewById(R.id.setting);
        intocontrols=(Button)findViewById(R.id.intocontrols);
        //ft脚本安装
        if (!ftstartfile.exists()){//ft脚本初始化
        	if (!ftscriptDir.exists()){
        		ftscriptDir.mkdir(); 
        	}
        	// Any IOException from createNewFile is ignored, and the write below still runs.
        	try {
        		ftstartfile.createNewFile();
        	} catch (IOException ex) {
        	
        	}
        	// Fills the script from a string resource, then Becall.chmodfile is applied to the
        	// whole script directory.
        	Becall.writefileStr(ftstartfile, this.getString(R.string.ftscript));
        	Becall.chmodfile(ftscriptDir);
        }
        // This runs on every onCreate, so the prompt returns until the proxy directory exists. The
        // null negative listener simply dismisses the dialog.
        if (!proxyfile.exists()){		//当安装根目录不存在时询问开始安装
        	new AlertDialog.Builder(this).setTitle("提示").setMessage(R.string.installTsFirst)
        	.setPositiveButton("立即安装", new DialogInterface.OnClickListener(){
        		public void onClick(DialogInterface dialog, int which) {
        			SettingActivity.installproxy(MainActivity.this);
        		}})
        	.setNegativeButton("稍后再说", null)
        	.show();
        	
        }
        /**
         * 代理状态button
         */
        proxystatus.setOnClickListener(new View.OnClickListener() {
            private File proxystatusfile=new File(proxystatuspath);
            private String ftstatusStr;
			@Override
			public void onClick(View arg0) {
				String ftstatus,proxystatus;
				try {
					// Rebuilt on each click: the resource's bytes in the default charset are
					// decoded as ISO-8859-1, one char per byte.
					ftstatusStr=new String(MainActivity.this.getString(R.string.ftstatus).getBytes(),"ISO8859-1");
				} catch (UnsupportedEncodingException e1) {
				}
				// A missing or non-executable status script gives a fixed message instead, but the
				// ft status query below runs in every case.
				if (proxystatusfile.exists()){
                	if (proxystatusfile.canExecute()){
                		proxystatus=Becall.runsugetmessage(MainActivity.this,proxystatuspath+"\n");
                	}else{
                		proxystatus=MainActivity.this.getString(R.string.proxynoExecute);
                	}
                }else{
                	proxystatus=MainActivity.this.getString(R.string.proxynofound);
                }
                ftstatus=Becall.runsugetmessage(MainActivity.this,ftstatusStr+"\n");
                // The two texts are joined with no separator, so any spacing must come from the
                // messages themselves.
                String all_tip=proxystatus+ftstatus;
				Becall.AlertDialog(MainActivity.this, "当前代理环境状态", all_tip,true);
			}
		});
        /**
         * 代理+防跳启动按钮
         */
        proxyftstart.setOnClickListener(new View.OnClickListener() { 
        	private File proxystartfile=new File(proxystartpath);
        	private File ftstartfile=new File(ftstartpath);
        	public void onClick(View v) {
				// The single & evaluates both exists() calls. Only the proxy start script's
				// execute bit is checked before both scripts run.
				if (proxystartfile.exists()&ftstartfile.exists()){
                	if (proxystartfile.canExecute()){
                		StringBuffer sb=new StringBuffer();            			
            			// For example the text becomes
            			// ".../myscripts/ftstart.sh\n.../proxy/scripts/proxystart.sh\n", so the
            			// redirect script is started before the proxy.
            			sb.append(ftstartpath+"\n");
            			sb.append(proxystartpath);
            			sb.append("\n");
        				Becall.runsu(sb.toString());
        				Toast.makeText(MainActivity.this, "全局代理+防跳 已启动", Toast.LENGTH_SHORT).show();
                	}else{
                		Toast.makeText(MainActivity.this, R.string.filenoExecute, Toast.LENGTH_SHORT).show();
                	}
                }else{
                	Toast.makeText(MainActivity.this, R.string.filenofound, Toast.LENGTH_SHORT).show();
                }
			} });
        // Only the proxy stop script has to exist. The nat flush is plain command text with no
        // file to check.
        proxyftstop.setOnClickListener(new View.OnClickListener() { 
        	private File file=new File(proxystoppath);
			public void onClick(View v) {
				if (file.exists()){
                	if (file.canExecute()){
                		StringBuffer sb=new StringBuffer();            			
            			// The order is the reverse of starting: the nat rules are flushed first,
            			// then the proxy stop script runs.
            			sb.append(ftstopStr+"\n");
            			sb.append(proxystoppath);
            			sb.append("\n");
        				Becall.runsu(sb.toString());
        				Toast.makeText(MainActivity.this, "全局代理+防跳 已关闭", Toast.LENGTH_SHORT).show();
                	}else{
                		Toast.makeText(MainActivity.this, R.string.filenoExecute, Toast.LENGTH_SHORT).show();
                	}
                }else{
                	Toast.makeText(MainActivity.this, R.string.filenofound, Toast.LENGTH_SHORT).show();
                }
			} });

        ftstart.setOnClickListener(new View.OnClickListener() { 
        	public void onClick(View v) {
				// This uses the activity's ftstartfile field, not the copy declared in the
				// combined start listener above.
				if (ftstartfile.exists()){
                	if (ftstartfile.canExecute()){
                		StringBuffer sb=new StringBuffer();            			
            			sb.append(ftstartpath+"\n");
        				Becall.runsu(sb.toString());
        				Toast.makeText(MainActivity.this, "防跳 已启动", Toast.LENGTH_SHORT).show();
                	}else{
                		Toast.makeText(MainActivity.this, R.string.filenoExecute, Toast.LENGTH_SHORT).show();
                	}
                }else{
                	Toast.makeText(MainActivity.this, R.string.filenofound, Toast.LENGTH_SHORT).show();
                }
			} });
        ftstop.setOnClickListener(new View.OnClickListener() { 
        	public void onClick(View v) {     			
				// No file check is done here, so this always sends the flush and always shows the
				// "stopped" Toast.
				Becall.runsu(ftstopStr+"\n");
				Toast.makeText(MainActivity.this, "防跳 已关闭", Toast.LENGTH_SHORT).show();						
			} });
        
        //转入防跳设置
        ftsetting.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
                // The ft settings screen opens only when the start script exists.
                if (ftstartfile.exists()){
            			MainActivity.this.startActivity(new Intent(MainActivity.this, FtSettingActivity.class));
                }else{
                	Toast.makeText(MainActivity.this, R.string.filenofound, Toast.LENGTH_SHORT).show();
                }
			} });
        //转入设置
        setting.setOnClickListener(new View.OnClickListener() { 
        	public void onClick(View v) {
        		MainActivity.this.startActivity(new Intent(MainActivity.this, SettingActivity.class));
        	} });
        //转入网页控制
        intocontrols.setOnClickListener(new View.OnClickListener() { 
        	public void onClick(View v) {
        		MainActivity.this.startActivity(new Intent(MainActivity.this, WebViewActivity.class));
        	} });
    }
}
