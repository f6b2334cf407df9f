package app.core.shared.data.managers.device;

import app.core.shared.data.model.sim.SimDataUsage;

import io.reactivex.Single;

/**
 * A SIM card's data usage in its current period, by the card's ICCID.
 */
public interface SimCardManager {

    Single<SimDataUsage> getDataUsage(String iccid);
}
