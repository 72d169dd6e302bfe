/*
 * Demo screen that drives an analytics agent by hand. onCreate shows a layout, starts the agent
 * with the activity as context, then binds eight buttons to one click handler that calls a
 * different agent method per button, while resume and pause report lifecycle changes, send data
 * and show a long toast.
 */
package com.dallanex.analysis.demo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cn.valtafen.R;

import com.dallanex.creditcard.android.AnalyticsAgent;

public class TestActivity extends Activity implements View.OnClickListener {
    /**
     * Holds the activity itself and is set in onCreate; every agent call reads it, so it is null
     * until onCreate has run.
     */
    private Context context;
    Button clickRemoveButton;
    Button dragHandleButton;
    Button flingRemoveButton;
    Button onDownButton;
    Button onLongPressButton;
    Button onMoveButton;
    Button leftButton;
    Button backButton;

    /**
     * Each id must resolve to a Button in the layout, or the matching setOnClickListener line
     * throws a NullPointerException.
     */
    private void initViews() {
        flingRemoveButton = (Button)findViewById(R.id.flingRemove);
        onDownButton = (Button)findViewById(R.id.onDown);
        onMoveButton = (Button)findViewById(R.id.onMove);
        dragHandleButton = (Button)findViewById(R.id.drag_handle);
        onLongPressButton = (Button)findViewById(R.id.onLongPress);
        clickRemoveButton = (Button)findViewById(R.id.click_remove);
        leftButton = (Button)findViewById(R.id.left);
        backButton = (Button)findViewById(R.id.back);
    
        // All buttons share this activity as listener, so onClick tells them apart only by view
        // id.
        flingRemoveButton.setOnClickListener(this);
        onDownButton.setOnClickListener(this);
        onMoveButton.setOnClickListener(this);
        dragHandleButton.setOnClickListener(this);
        onLongPressButton.setOnClickListener(this);
        clickRemoveButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    /**
     * start() is chained onto the object init returns, so the agent is started right after it is
     * set up.
     */
    private void  initAnalytics() {
    	 // app key and channel id
    	 AnalyticsAgent.init(context, "100000_1_1", "TerminalId").start();
    }
    @Override
    public void onClick(View v) {
	    	// Button ids do not match their actions: the flingRemove button marks the page start
	    	// and onDown marks the page end.
	    	if(v.getId() == R.id.flingRemove) {
	    		AnalyticsAgent.onPageStart(context, TestActivity.class);
	    	}else if(v.getId() == R.id.onDown) {
	    		AnalyticsAgent.onPageEnd(context, TestActivity.class);
	    	} else if(v.getId() == R.id.onMove) { 
	    		AnalyticsAgent.onEvent(context, TestActivity.class, "eventId");
	    	} else if(v.getId() == R.id.drag_handle) { 
	    		AnalyticsAgent.onEventWithLabel(context, TestActivity.class, "eventId", "lable");
	    	} else if(v.getId() == R.id.onLongPress) { 
	    		AnalyticsAgent.reportError(context, "错误信息");
	    	} else if(v.getId() == R.id.click_remove) { 
	    		// Same message as the branch above, tagged with the class simple name
	    		// "TestActivity".
	    		AnalyticsAgent.reportErrorWithTag(context, "错误信息", TestActivity.class.getSimpleName());
	    	} else if(v.getId() == R.id.left) { 
	    		AnalyticsAgent.updateConfig(context);
	    	} else if(v.getId() == R.id.back) { 
	    		AnalyticsAgent.sendData(context);
	    	} 
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        // Assigned before initAnalytics and initViews, since both lead to calls that read it.
        context = this;
        initAnalytics();
        initViews();
    }
    @Override
    protected void onPause() {
    	super.onPause();
    	// Like onResume, the agent is told of the lifecycle change first and sendData is called
    	// afterwards, the same call the back button makes.
    	AnalyticsAgent.onPause(context);
    	AnalyticsAgent.sendData(context);
    	Toast.makeText(context, "Acivity退出",Toast.LENGTH_LONG).show();  
    }
    @Override
    protected void onResume() {
    	super.onResume();
    	AnalyticsAgent.onResume(context);
    	AnalyticsAgent.sendData(context);
    	Toast.makeText(context, "Acivity进入",Toast.LENGTH_LONG).show();
    }
}
