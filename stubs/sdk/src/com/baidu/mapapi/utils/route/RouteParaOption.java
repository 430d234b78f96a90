// Stand-in for the Baidu map SDK's com.baidu.mapapi.utils.route.RouteParaOption (no registry serves the SDK):
// start and end of a route to hand to the Baidu Maps app.
package com.baidu.mapapi.utils.route;

import com.baidu.mapapi.model.LatLng;

public class RouteParaOption {

    /** Transit strategies; the number is the one the Baidu Maps app's route link takes. */
    public enum EBusStrategyType {
        bus_recommend_way(0);

        final int code;

        EBusStrategyType(int code) {
            this.code = code;
        }
    }

    LatLng startPoint;
    String startName;
    LatLng endPoint;
    String endName;
    EBusStrategyType busStrategyType = EBusStrategyType.bus_recommend_way;

    public RouteParaOption startPoint(LatLng point) {
        this.startPoint = point;
        return this;
    }

    public RouteParaOption startName(String name) {
        this.startName = name;
        return this;
    }

    public RouteParaOption endPoint(LatLng point) {
        this.endPoint = point;
        return this;
    }

    public RouteParaOption endName(String name) {
        this.endName = name;
        return this;
    }

    public RouteParaOption busStrategyType(EBusStrategyType type) {
        this.busStrategyType = type;
        return this;
    }
}
