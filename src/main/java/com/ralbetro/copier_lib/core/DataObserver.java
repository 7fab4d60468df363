/*
 * Detects changes in a SharedPreferences store by comparing it with an in-memory snapshot, and
 * passes each changed key and value to a listener. Checker is an Observable that keeps the
 * snapshot. Notifier is its only observer and unpacks each key/value pair for the listener. The
 * first update, when the snapshot is empty, records the store and reports every entry. Later
 * updates report only new or changed keys and then refresh the snapshot.
 */
package com.ralbetro.copier_lib.core;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class DataObserver{
	private Checker chcker = null;
	private Notifier notifier = null;
	
	public DataObserver(OnNotifyListener _onNotifyListener){
		chcker = new Checker();
		notifier = new Notifier(_onNotifyListener);
		chcker.addObserver(notifier);
	}
	
	public void update(SharedPreferences _sp){
		chcker.checkUpdate(_sp);
	}
	
	public void clear(){
		chcker = null;
		notifier = null;
	}
	
	public interface OnNotifyListener{

		public void onNotify(Object key, Object value);
	}
	
	public class Checker extends Observable{
		private Map<String, Object> bufferMap = new HashMap<String,Object>();
		
		public void checkUpdate(SharedPreferences sp){
			// An empty snapshot is treated as a first call, so a store that was empty last time
			// has all its entries reported.
			if( !bufferMap.isEmpty() ) {
				boolean update = false;
				Map<String,?> map = sp.getAll();
				for( Map.Entry<String,?> entry : map.entrySet()){
					// A key new to the snapshot is reported like a changed value; removed keys go
					// unreported until a value change refreshes the snapshot.
					if( !bufferMap.containsKey(entry.getKey()) || !bufferMap.get(entry.getKey()).equals(entry.getValue()) ){
						// Observable delivers a notification only after setChanged(), and
						// notifyObservers resets that flag, so it has to be set for each entry.
						setChanged();
						Object[] arg = {entry.getKey(), entry.getValue()};
						notifyObservers(arg);
						update = true;
					}
				}
				// The snapshot is refreshed only when something was reported.
				if( update )
					copyData(sp);
			}else{
				copyData(sp);
				dataAllNotify(sp);
			}		
		}
		
		private void copyData(SharedPreferences sp) {
			bufferMap.clear();
			bufferMap.putAll(sp.getAll());
		}
		
		private void dataAllNotify(SharedPreferences sp){			
			Map<String,?> map = sp.getAll();
			for( Map.Entry<String,?> entry : map.entrySet()){
				setChanged();
				Object[] arg = {entry.getKey(), entry.getValue()};
				notifyObservers(arg);
			}
		}		
	}
	
	public class Notifier implements Observer {
		OnNotifyListener onNotifyListener;
		
		public Notifier(OnNotifyListener _onNotifyListener){
			onNotifyListener = _onNotifyListener;
		}

		@Override
		public void update(Observable observable, Object data) {
			// Checker always sends a two-element array holding the key and then the value.
			Object[] arg = (Object[])data;
			onNotifyListener.onNotify(arg[0], arg[1]);
		}
	}
}
