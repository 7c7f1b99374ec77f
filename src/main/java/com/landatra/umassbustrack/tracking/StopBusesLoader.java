/*
 * Polls a stop-departures web service for one stop, parses the XML reply into
 * PVTAStopTimeDeparture objects and hands them to a single StopBusesLoaderListener and an optional
 * info view. A GGTimer drives timerDidFire, which turns the time since lastLoadDate into a
 * countdown and starts a load once timerFireInterval seconds have passed. loadBusesFromPVTAForStop
 * sends a Backend request, and the Backend callbacks lead to parseStopXML. That method parses on
 * an AsyncTask background thread and reports back through stopXMLDidFinishParsing. setStopDelegate
 * starts or stops this cycle, and stopID, stopBackend and lastLoadDate are shared across all of
 * these steps.
 */
package com.landatra.umassbustrack.tracking;

import android.os.AsyncTask;
import android.util.Log;

import com.landatra.umassbustrack.network.Backend;
import com.landatra.umassbustrack.network.BackendDelegate;
import com.landatra.umassbustrack.network.PVTAStopTimeDeparture;
import com.landatra.umassbustrack.system.App;
import com.landatra.umassbustrack.tools.GGDate;
import com.landatra.umassbustrack.tools.GGTimer;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class StopBusesLoader extends BusesLoader implements GGTimer.GGTimerListener, BackendDelegate {
	
	static final String TAG = "StopBusesLoader";
	/**
	 * Measured in seconds: startTimer subtracts it through Calendar.SECOND, and timerDidFire
	 * compares it with elapsed seconds.
	 */
	final int timerFireInterval = 60;
	final String pvtaStopDeparturesURL = "http://bustrack.example/vehicles/track.php?stopid=";
	private boolean stopTrackingEnabled = true;
	
	/**
	 * Created lazily by getInstance; the constructor is public, so separately constructed
	 * instances can also exist.
	 */
	private static StopBusesLoader instance = null;
	
	private App app;
	
	/**
	 * When false, loadBusesFromPVTAForStop returns before touching the delegate, the info view or
	 * the network.
	 */
	public boolean isTrackingAllowed = true;
	public boolean isLoading = false;
	
	private GGTimer timer;
	/**
	 * Start of the current countdown; timerDidFire loads only once this is at least
	 * timerFireInterval seconds in the past.
	 */
	private Date lastLoadDate;
	
	/**
	 * Replaced on every load; the Backend callbacks compare against it so that listener events
	 * come from the latest request only.
	 */
	private Backend stopBackend;
	private StopBusesLoaderListener stopDelegate;
	
	private HashMap<String, Bus> buses;
	
	private String stopID;
	
	
	public static StopBusesLoader getInstance() {
		if (instance == null) {
			instance = new StopBusesLoader();
		}
		return instance;
	}
	
	public StopBusesLoader() {
		app = App.getInstance();
		// The timer reports its ticks back to timerDidStart, timerDidFire and timerDidStop through
		// this delegate.
		timer = new GGTimer(1);
		timer.delegate = this;
		buses = new HashMap<String, Bus>();
	}
	
	public boolean isStopTrackingEnabled() {
		return stopTrackingEnabled;
	}

	public void setStopTrackingEnabled(boolean stopTrackingEnabled) {
		this.stopTrackingEnabled = stopTrackingEnabled;
	}
	
	public String getStopID() {
		return stopID;
	}

	public void setStopID(String stopID) {
		this.stopID = stopID;
	}

	/**
	 * The route ID is cleared because this loader works per stop. The disabled state is copied
	 * from stopTrackingEnabled only when a listener is attached.
	 */
	@Override
	public void setInfoView(BusesLoaderInfoView infoView) {
		super.setInfoView(infoView);
		
		if (getInfoView() != null) {
			
			getInfoView().setRouteID(null);
			if (stopDelegate != null) {
				getInfoView().setDisabled(!isStopTrackingEnabled());
			}
		}
	}
	
	/**
	 * The checks run in a fixed order: tracking allowed, not already loading, stop tracking
	 * enabled. When tracking is disabled, the listener gets busesLoaderIsDisabled and no request
	 * is sent.
	 */
	public void loadBusesFromPVTAForStop(String stopID) {
		
		if (!isTrackingAllowed) {
			Log.d(TAG, "Tracking not allowed");
			return;
		}
		if (isLoading) {
			Log.d(TAG, "is already loading");
			return;
		}
		
		if (!isStopTrackingEnabled()) {
			if (stopDelegate != null) {
				stopDelegate.busesLoaderIsDisabled(this, stopID);
			}
			if (getInfoView() != null) {
				getInfoView().setDisabled(true);
			}
			return;
		}
		
		Log.d(TAG, "GO!");
		
		if (getInfoView() != null) {
			getInfoView().setDisabled(false);
		}
		
		// A fresh Backend per call means callbacks from an earlier, still-running request no
		// longer equal stopBackend and are ignored for the listener.
		stopBackend = new Backend(this);
		// Stored before the request so that the Backend callbacks and the parsed departures carry
		// this stop ID.
		this.stopID = stopID;
		stopBackend.requestURL(getPvtaStopDeparturesURLForStop(stopID));
	}
	
	public StopBusesLoaderListener getStopDelegate() {
		return stopDelegate;
	}

	/**
	 * The timer is restarted first in every case. A non-null listener re-enables stop tracking
	 * and, when it differs from the previous one, restarts the timer again, which resets the
	 * countdown. A null listener stops the timer and greys out the info view.
	 */
	public void setStopDelegate(StopBusesLoaderListener stopDelegate) {
		StopBusesLoaderListener old = this.stopDelegate;
		this.stopDelegate = stopDelegate;
		startTimer();
		if (this.stopDelegate != null) {
			setStopTrackingEnabled(true);
			
			if (!stopDelegate.equals(old)) {
				startTimer();
			}
		}
		else {
			stopTimer();
		}
	}

	/**
	 * The info view shows the countdown only while no load is in progress.
	 */
	private void notifyDelegatesBusesLoaderWillLoadInSeconds(long seconds) {
		if (stopDelegate != null) {
			stopDelegate.busesLoaderWillLoadBusesInSeconds(this, seconds);
		}
		
		if (getInfoView() != null) {
			if (!isLoading) {
				getInfoView().setDisabled(false);
				
				getInfoView().setSeconds((int)seconds);
			}
		}
	}
	
	/**
	 * Stopping first keeps a second timer from running. Backdating lastLoadDate by the full
	 * interval makes the next tick count as due. For example, a start at 12:00:00 sets it to
	 * 11:59:00, so a tick then gives 60 elapsed seconds and a countdown of 0.
	 */
	private void startTimer() {
		Log.d(TAG,"BusesLoader stop Timer");
		stopTimer();
		
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.SECOND, -timerFireInterval);
		lastLoadDate = cal.getTime();

		Log.d(TAG,"BusesLoader fire!");
		timer.fire();
		Log.d(TAG,"BusesLoader start Timer!");
		timer.startTimer();
	}
	
	private void stopTimer() {
		
		if (timer != null) {
			timer.stopTimer();
		}
		
		if (getInfoView() != null) {
			getInfoView().setDisabled(true);
		}
	}
	
	public void timerDidStart() {
		Log.d(TAG,"Timer started");
	}
	
	/**
	 * Example: with lastLoadDate 45 s ago the countdown is 15 and nothing loads; at 62 s the
	 * countdown is -2 and a load starts. Math.abs keeps the elapsed time non-negative if the clock
	 * moves backwards.
	 */
	public void timerDidFire() {
		
		if (lastLoadDate != null) {
			
			Date now = new Date();
			
			long passedSeconds = Math.abs(now.getTime() - lastLoadDate.getTime())/1000;
			long secondsUntilNextLoad = timerFireInterval - passedSeconds;
			notifyDelegatesBusesLoaderWillLoadInSeconds(secondsUntilNextLoad);
			
			if (passedSeconds >= timerFireInterval) {
				
				// The countdown is reset even when no listener or stop ID is set, so the next due
				// tick comes a full interval later.
				lastLoadDate = now;
				
				Log.d(TAG, "StopDelegate: "+stopDelegate);
				if (stopDelegate != null && stopID != null) {
					Log.d(TAG, "LOAD FOR STOP NOW! GO!");
					loadBusesFromPVTAForStop(stopID);
				}
			}
		}
	}
	
	public void timerDidStop() {
		Log.d(TAG,"Timer stopped");
	}
	
	/**
	 * The stop ID is appended to the base URL exactly as given.
	 */
	private String getPvtaStopDeparturesURLForStop(String stopID) {
		return pvtaStopDeparturesURL+stopID;
	}
	
	/**
	 * DOM parsing runs in doInBackground; onPreExecute, onProgressUpdate and onPostExecute run on
	 * the main thread, so the listener is called there.
	 */
	private void parseStopXML(final String stopID, final String xml) {
		
		Log.d(TAG, "Parse Stop XML");
		
		AsyncTask<String, Integer, PVTAStopTimeDeparture[]> parseStopXMLAsyncTask = new AsyncTask<String, Integer, PVTAStopTimeDeparture[]>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				stopXMLWillStartParsing();
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				// Progress arrives as a whole percentage 0–100 and is passed on as a fraction 0–1.
				float progress = values[0];
				stopXMLIsParsing(progress/100);
			}

			// A parse failure leaves doc null, so the result is an empty array and the listener
			// still gets busesLoaderDidLoadBusesForStop with zero departures.
			protected PVTAStopTimeDeparture[] doInBackground(String... xml) {

				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// refuse DOCTYPE declarations so no external entities get resolved
				try {
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException e) {
					// parser does not support this feature
				}
				factory.setExpandEntityReferences(false);

				Document doc = null;
				try {

					DocumentBuilder builder = factory.newDocumentBuilder();
					InputSource is = new InputSource(new StringReader(xml[0]));

					doc = builder.parse(is);
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				PVTAStopTimeDeparture[] departures = new PVTAStopTimeDeparture[0];

				if (doc != null) {

					ArrayList<PVTAStopTimeDeparture> arrayList = new ArrayList<PVTAStopTimeDeparture>();

					// Matches departure elements at any depth in the document.
					NodeList nodes = doc.getElementsByTagName("departure");
					int length = nodes.getLength();
					Integer progress = 0;
					publishProgress(progress);

					for (int i = 0; i < length; i++) {
						Node node = nodes.item(i);
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							Element element = (Element) node;
							int runID = 0;
							String routeID = getValue("routeid", element);
							String routeName = getValue("routename", element);
							String vehicleSign = getValue("vehiclesign", element);
							String direction = getValue("direction", element);
							GGDate sdt = null;
							GGDate edt = null;
							String sdtString = getValue("sdt", element);
							String edtString = getValue("edt", element);
							Integer deviation = null;
							// runid and deviation are parsed before sdt. A NumberFormatException
							// therefore leaves sdt null, and the whole departure is dropped. A
							// ParseException also clears both dates, which drops it as well.
							try {
								String runIDString = getValue("runid", element);

								if (runIDString != null && !runIDString.equals(""))
									runID = Integer.parseInt(runIDString);

								String deviationString = getValue("deviation", element);

								if (deviationString != null && !deviationString.equals(""))
									deviation = Integer.parseInt(deviationString);

								if (sdtString != null && !sdtString.equals("")) {
									sdt = new GGDate();
									sdt.parseString(sdtString);
								}

								if (edtString != null && !edtString.equals("")) {
									// The value departing is not a time, so edt stays null for it.
									if (!edtString.equals("departing")) {
										edt = new GGDate();
										edt.parseString(edtString);
									}
								}
							} catch (ParseException e) {
								e.printStackTrace();
								sdt = null;
								edt = null;
							}
							catch (NumberFormatException e) {
								e.printStackTrace();
								runID = 0;
								deviation = null;
							}

							// A departure is kept only when it has both a route ID and a parsed
							// scheduled time.
							if (routeID != null && sdt != null) {
								PVTAStopTimeDeparture tmpDeparture = new PVTAStopTimeDeparture(runID, routeID, routeName, vehicleSign, direction, sdt, edt, deviation);
								tmpDeparture.setStopID(stopID);
								arrayList.add(tmpDeparture);
							}

						}
						
						// The value is computed from i before it is incremented. With 4 departures
						// the published values are 0, 0, 25, 50 and 75, so 100 is never reached
						// here.
						progress = (int)((((double)i/(double)length)*100));
						publishProgress(progress);
					}

					departures = arrayList.toArray(new PVTAStopTimeDeparture[arrayList.size()]);

				}

				return departures;
			}

			@Override
			protected void onPostExecute(PVTAStopTimeDeparture[] result) {
				super.onPostExecute(result);
				stopXMLDidFinishParsing(stopID, result);
			}
		};

		parseStopXMLAsyncTask.execute(xml);
	}
	
	/**
	 * Returns the node value of the first child of the first descendant with this tag; for a text
	 * child that is its text. It returns null when the tag is absent or the element is empty.
	 */
	private static String getValue(String tag, Element element) {
		NodeList nodes = element.getElementsByTagName(tag);
		if (nodes != null) {
			if (nodes.getLength() > 0) {
				
				NodeList childNodes = nodes.item(0).getChildNodes();
				
				if (childNodes != null) {
					if (childNodes.getLength() > 0) {
						
						Node node = childNodes.item(0);
						
						if (node != null) {
							return node.getNodeValue();
						}
					}
				}
			}
		}
		return null;
	}
	
	private void stopXMLWillStartParsing() {
		Log.d(TAG, "Stop parsing GO");
	}
	
	private void stopXMLIsParsing(float percent) {
		
	}
	
	/**
	 * Clears the loading indicator that backendWillStart turned on.
	 */
	private void stopXMLDidFinishParsing(String stopID, PVTAStopTimeDeparture[] departures) {
		Log.d(TAG, "Stop parsing done: "+departures.length);
		
		if (stopDelegate != null) {
			stopDelegate.busesLoaderDidLoadBusesForStop(this, stopID, departures);
		}
		
		if (getInfoView() != null) {
			getInfoView().setLoading(false);
		}
	}
	
	
	/**
	 * Only the current stopBackend reaches the listener, but the info view shows loading for any
	 * backend.
	 */
	@Override
	public void backendWillStart(Backend backend) {
		Log.d(TAG, "Backend will Start: "+backend.tag);
		
		if (backend.equals(stopBackend)) {
			if (stopDelegate != null) {
				stopDelegate.busesLoaderWillStartLoadingBusesForStop(this, stopID);
			}
		}
		if (getInfoView() != null) {
			getInfoView().setLoading(true);
		}
	}

	/**
	 * A null response produces no listener callback and leaves the loading indicator unchanged.
	 */
	@Override
	public void backendDidFinish(Backend backend, String response) {
		Log.d(TAG, "Backend response: "+response+" ("+backend.tag+")");
		
		if (response != null) {
			
			if (backend.equals(stopBackend)) {
				parseStopXML(stopID, response);
			}
		}
	}

	@Override
	public void backendIsProcessing(Backend backend, int percent) {
		Log.d(TAG, "Backend response: "+percent+" ("+backend.tag+")");
		
		if (backend.equals(stopBackend)) {
			//TODO: progress
		}
	}

	/**
	 * The loading indicator is cleared for any failing backend; only the current one is reported
	 * to the listener.
	 */
	@Override
	public void backendDidFail(Backend backend) {
		if (backend.equals(stopBackend)) {
			if (stopDelegate != null) {
				stopDelegate.busesLoaderDidFailToLoadBusesForStop(this, stopID);
			}
		}
		if (getInfoView() != null) {
			getInfoView().setLoading(false);
		}
	}
}
