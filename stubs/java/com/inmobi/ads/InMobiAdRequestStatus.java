// Stand-in for InMobi's InMobiAdRequestStatus (ad service, not served): no request is ever made.
package com.inmobi.ads;

public class InMobiAdRequestStatus {
}
