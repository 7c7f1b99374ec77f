/*
 * Fetches bus-tracking XML from a given URL through one Backend and parses the response. Each
 * download method first records its kind in task. When backendDidFinish arrives, it uses task to
 * send the response to the matching parser. Stop XML is parsed on a second AsyncTask into a
 * PVTAStopTimeDeparture array, with one entry for each usable "departure" element, and the result
 * is logged. The Backend is created once in the constructor and can execute only once, so each
 * instance performs a single download.
 */
package com.landatra.umassbustrack.network;

import android.os.AsyncTask;
import android.util.Log;

import com.landatra.umassbustrack.tools.GGDate;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class BusesLoaderBackend implements BackendDelegate {

    //
    // Debug
    //
    private final String TAG = "BusesLoaderBackend";

    //
    // Delegate
    //
    BusesLoaderBackendDelegate delegate;

    private Backend backend;

    //
    // Execution
    //
    private BusesLoaderBackendTask task;


    // Constructor
    public BusesLoaderBackend (BusesLoaderBackendDelegate delegate) {
        this.delegate = delegate;
        backend = new Backend(this);
        // Stays Unknown until a download method runs. A response that arrives in the Unknown state
        // goes to the default branch and is ignored.
        this.task = BusesLoaderBackendTask.Unknown;
    }


    //
    // Downloads
    //



    public void downloadBusTrackForStop (String url) {
        // task must be set before the request starts, because backendDidFinish reads it when the
        // response comes back.
        task = BusesLoaderBackendTask.BusTrackForStop;
        backend.requestURL(url);
    }


    public void downloadBusTrackForRoute (String url) {
        task = BusesLoaderBackendTask.BusTrackForRoute;
        backend.requestURL(url);
    }





    private void parseXMLForStopBusTracking (String xml) {

        AsyncTask<String, Integer, PVTAStopTimeDeparture[]> parseStopXMLAsyncTask = new AsyncTask<String, Integer, PVTAStopTimeDeparture[]>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                stopXMLWillStartParsing();
            }


            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                Log.d(TAG, "progressing : " + values[0]);
                stopXMLIsParsing(values[0] / 100);
            }


            @Override
            protected PVTAStopTimeDeparture[] doInBackground (String... strings) {
                String xml = strings[0];

                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Do not expand entity references from the downloaded document
                factory.setExpandEntityReferences(false);

                Document doc = null;

                // Any parse failure leaves doc null, which yields an empty array further down
                // instead of an exception.
                try {
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    InputSource is = new InputSource(new StringReader(xml));
                    doc = builder.parse(is);
                }
                catch (ParserConfigurationException e) {e.printStackTrace();}
                catch (SAXException e) {e.printStackTrace();}
                catch (IOException e) {e.printStackTrace();}


                PVTAStopTimeDeparture[] array = null;

                if (doc != null) {

                    ArrayList<PVTAStopTimeDeparture> list = new ArrayList<PVTAStopTimeDeparture>();

                    // Matches "departure" elements at any depth, in document order.
                    NodeList nodes = doc.getElementsByTagName("departure");
                    int size = nodes.getLength();

                    publishProgress(0);

                    for (int i = 0 ; i < size ; i++) {
                        Node node = nodes.item(i);
                        Log.d(TAG, "New Node ########################");

                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            Element element = (Element) node;
                            String routeID;
                            String routeName;
                            String vehicleSign;
                            int runID = 0;
                            Date sdt = null;
                            Date edt = null;
                            String direction;
                            int deviation = 0;
                            // A fresh GGDate is created for each node, because this object ends up
                            // as the node's edt.
                            GGDate date = new GGDate();


                            routeID = getValue("routeid", element);
                            Log.d(TAG, "routeID: " + routeID);

                            routeName = getValue("routename", element);
                            Log.d(TAG, "routeName: " + routeName);

                            vehicleSign = getValue("vehiclesign", element);
                            Log.d(TAG, "vehicleSign: " + vehicleSign);


                            direction = getValue("direction", element);
                            Log.d(TAG, "direction: " + direction);


                            String sdtString = getValue("sdt", element);
                            Log.d(TAG, "sdtString: " + sdtString);

                            String edtString = getValue("edt", element);
                            Log.d(TAG, "edtString: " + edtString);


                            // runid and deviation are parsed before the dates, so a bad number
                            // skips date parsing and leaves sdt and edt null. For example, runid
                            // "12" with deviation "x" resets runID to 0 and drops the departure.
                            try {
                                String runIDString = getValue("runid", element);
                                Log.d(TAG, "runIDString: " + runIDString);
                                runID = Integer.parseInt(runIDString);

                                String deviationString = getValue("deviation", element);
                                Log.d(TAG, "deviationString: " + deviationString);
                                deviation = Integer.parseInt(deviationString);

                                date.parseString(sdtString);
                                // A copy, because date is parsed again for the estimate.
                                sdt = new GGDate(date);

                                date.parseString(edtString);
                                edt = date;
                            }
                            catch (ParseException e) {
                                e.printStackTrace();
                                sdt = null;
                                edt = null;
                            }
                            catch (NumberFormatException e) {
                                e.printStackTrace();
                                runID = 0;
                                deviation = 0;
                            }


                            // routeName, vehicleSign and direction may be null, but a departure
                            // needs a routeID and both dates to be kept.
                            if (  routeID != null
                                    && sdt != null
                                    && edt != null ) {

                                PVTAStopTimeDeparture departure = new PVTAStopTimeDeparture (runID, routeID, routeName,
                                        vehicleSign, direction, sdt, edt, deviation);

                                list.add(departure);
                            }
                        }

                        // Uses i before it is incremented. With size 4 this reports 0, 25, 50 and
                        // 75, never 100, and 0 is also reported once before the loop starts.
                        int percent = (int)(((double )i / size) * 100);
                        publishProgress(percent);

                        Log.d(TAG, "Node DONE ########################");
                    }


                    // The array is presized to the list's length, so toArray fills it in place and
                    // returns it.
                    array = new PVTAStopTimeDeparture[list.size()];
                    array = list.toArray(array);
                }
                else {
                    // A failed parse still gives a non-null array, so onPostExecute can read its
                    // length.
                    array = new PVTAStopTimeDeparture[0];
                }

                return array;
            }


            @Override
            protected void onPostExecute(PVTAStopTimeDeparture[] list) {
                super.onPostExecute(list);
                stopXMLDidFinishParsing(list);
            }
        };

        // Started from backendDidFinish, which runs on the main thread.
        parseStopXMLAsyncTask.execute(xml);



    }

    private void parseXMLForRouteBusTracking (String xml) {

    }



    /**
     * Returns the value of the first child node of the first descendant named tag.
     * <routeid>20</routeid> gives "20". The result is null when the tag is missing, when it has no
     * children, or when its first child is an element.
     */
    private static String getValue(String tag, Element element) {
        NodeList elements = element.getElementsByTagName(tag);
        if (   elements != null
            && elements.getLength() > 0) {

            NodeList list = elements.item(0).getChildNodes();
            if (   list != null
                    && list.getLength() > 0) {

                Node node = list.item(0);
                if (node != null) {
                    return node.getNodeValue();
                }
            }
        }
        return null;
    }


    //
    // Delegate for stop XML parse
    //

    private void stopXMLWillStartParsing () {
        Log.d (TAG, "Parsing GO");
    }


    private void stopXMLIsParsing (float percent) {
        Log.d (TAG, "Parsing: " + percent);
    }


    private void stopXMLDidFinishParsing (PVTAStopTimeDeparture[] list) {
        Log.d (TAG, "Parsing done: " + list.length);
    }






    //
    // Backend Delegate methods
    //

    @Override
    public void backendWillStart (Backend backend) {
        Log.d (TAG, "Backend will Start");

        if (delegate != null) {
            switch (task) {

                default:
                    break;

            }
        }
    }


    @Override
    public void backendDidFinish (Backend backend, String response) {

        Log.d (TAG, "Backend did Finish: " + response);

        // Responses are parsed only when a delegate was supplied, although the parse result is
        // only logged.
        if (delegate != null) {

            // Chooses the parser from the kind of download recorded by the download method.
            switch (task) {
                case BusTrackForStop:
                    parseXMLForStopBusTracking(response);
                    break;

                case BusTrackForRoute:
                    parseXMLForRouteBusTracking (response);
                    break;

                default:
                    break;
            }
        }
    }


    @Override
    public void backendDidFail (Backend backend) {

    }


    @Override
    public void backendIsProcessing (Backend backend, int percent) {
        Log.d (TAG, "Backend is processing: " + percent);
    }


    // Nested types

    public enum BusesLoaderBackendTask {
        /**
         * Values stored in task to tell which parser should handle the response.
         */
        BusTrackForStop,
        BusTrackForRoute,
        Unknown
    }

}
