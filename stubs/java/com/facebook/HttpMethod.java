// Stand-in for the Facebook SDK's HttpMethod: Graph requests are never sent here.
package com.facebook;

public enum HttpMethod {
    GET, POST
}
