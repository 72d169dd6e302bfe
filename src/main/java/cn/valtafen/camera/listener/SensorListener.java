/*
 * Tracks phone tilt from the orientation sensor and turns it into a camera rotation value, which
 * stays 90 until updates arrive; enableSensor starts updates, getDegree reads the latest value,
 * and disableSensor stops them.
 */
package cn.valtafen.camera.listener;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 方向传感器检测，用来检测当前的手机是否摆正的 degree：手机翻转的角度
 */
public class SensorListener implements SensorEventListener{
	private SensorManager manager;
	private Sensor sensor;
	//打开照相机后，摄像头是与手机屏幕呈90度，所以先设定为90度，如果检测到手机角度变化，就及时更新
	private float degree = 90;
	private Context context;
	public SensorListener(Context context){
		this.context = context;
	}
	
	public void enableSensor(){
		manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);  
        sensor = manager.getDefaultSensor(Sensor.TYPE_ORIENTATION);   
        //参数三，检测的频率
        manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);  
	}
	
	public void disableSensor(){
		// Clearing the manager makes repeat calls do nothing, and enableSensor fetches a new one.
		if(manager != null){
			manager.unregisterListener(this);
			manager = null;
		}
	}

	/**
	 * 用来更新当前手机方向角度
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if(event.sensor.getType() == Sensor.TYPE_ORIENTATION){
			// Uses the absolute third value: 30 becomes 90, 100 becomes 0, and anything above 135,
			// such as 170, is kept as it is.
			degree = Math.abs(event.values[2]);
			if(degree < 45){
				degree = 90;
			}else if(degree>=45 && degree<=135){
				degree = 0 ;
			}
		}
	}
	
	public float getDegree(){
		return degree;
    }

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
}
