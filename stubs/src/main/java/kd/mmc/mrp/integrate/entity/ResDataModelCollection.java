// Stand-in for the MRP calculation engine (a plain stand-in that does no kitting arithmetic): the
// run's resource data models. The stand-in loads no supply or demand data; init() only marks the
// collection ready for the run.
package kd.mmc.mrp.integrate.entity;

public class ResDataModelCollection {

    private boolean ready;

    public void init() {
        ready = true;
    }

    public boolean isReady() {
        return ready;
    }
}
