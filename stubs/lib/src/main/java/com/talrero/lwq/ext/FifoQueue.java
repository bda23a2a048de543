// Stand-in for the queue library (LWQ) used by 003_auditing: the first-in first-out queue kind
// that QueueStore.createQueue is given as a class token.
package com.talrero.lwq.ext;

public final class FifoQueue {
    private FifoQueue() {
    }
}
