// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.Overlay (no registry serves the SDK):
// something drawn on a BaiduMap, in the order of its z-index.
package com.baidu.mapapi.map;

public abstract class Overlay {

    int zIndex;
}
