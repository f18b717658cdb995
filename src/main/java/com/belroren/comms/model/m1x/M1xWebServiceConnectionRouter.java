package com.belroren.comms.model.m1x;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Known hosts of each M1x service, keyed by the lower-cased service name. A host whose call failed
 * with an I/O error is marked in hostsWithProblems (one bit per position in hosts) and is not
 * selected again until the marks are cleared. The router is saved to the private file
 * "m1xrouteinfo.data" after the client id it belongs to.
 */
public class M1xWebServiceConnectionRouter implements Serializable {

    public static final long serialVersionUID = 1L;

    public final Map<String, List<M1xWebServiceConnectionDetails>> hosts = new HashMap<>();
    public final Map<String, BitSet> hostsWithProblems = new HashMap<>();
    public final Map<String, M1xWebServiceConnectionDetails> selectedHosts = new HashMap<>();

    /**
     * Returns the selected host of the service, selecting the first host without a problem mark
     * when none is selected yet; null when the service has no usable host.
     */
    public synchronized M1xWebServiceConnectionDetails getSelectedHost(String serviceName) {
        final String key = serviceName.toLowerCase(Locale.US);
        M1xWebServiceConnectionDetails selected = selectedHosts.get(key);
        if (selected == null) {
            final List<M1xWebServiceConnectionDetails> list = hosts.get(key);
            if (list != null) {
                final BitSet problems = hostsWithProblems.get(key);
                final int index = problems == null ? 0 : problems.nextClearBit(0);
                if (index < list.size()) {
                    selected = list.get(index);
                    selectedHosts.put(key, selected);
                }
            }
        }
        return selected;
    }

    public synchronized void clear() {
        hosts.clear();
        hostsWithProblems.clear();
        selectedHosts.clear();
    }

    /**
     * Takes the routes saved for the same client id. Services already known in memory keep their
     * hosts; the saved ones are added for the others.
     */
    public void loadRouteInfo(Context context, String clientId) {
        if (context == null) {
            return;
        }
        ObjectInputStream stream = null;
        try {
            stream = new ObjectInputStream(context.openFileInput("m1xrouteinfo.data"));
            final String savedClientId = stream.readUTF();
            if (savedClientId.equals(clientId)) {
                final M1xWebServiceConnectionRouter saved = (M1xWebServiceConnectionRouter) stream.readObject();
                synchronized (this) {
                    for (Map.Entry<String, List<M1xWebServiceConnectionDetails>> entry : saved.hosts.entrySet()) {
                        final String key = entry.getKey();
                        if (!hosts.containsKey(key)) {
                            hosts.put(key, entry.getValue());
                            final BitSet problems = saved.hostsWithProblems.get(key);
                            hostsWithProblems.put(key, problems != null ? problems : new BitSet(entry.getValue().size()));
                            final M1xWebServiceConnectionDetails selected = saved.selectedHosts.get(key);
                            if (selected != null) {
                                selectedHosts.put(key, selected);
                            }
                        }
                    }
                }
            }
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            // No saved routes, or routes of an older format: the hosts are fetched again
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // Nothing
                }
            }
        }
    }

    @Override
    public synchronized String toString() {
        return "M1xWebServiceConnectionRouter{hosts=" + hosts + ", hostsWithProblems=" + hostsWithProblems
                + ", selectedHosts=" + selectedHosts + '}';
    }
}
