package com.fendador.afaudiolib.api;

import io.reactivex.Flowable;
import io.reactivex.processors.FlowableProcessor;
import io.reactivex.processors.PublishProcessor;

/**
 * ApiMessenger: a hot stream of api messages. Any thread may send; every subscriber gets each
 * message sent after it subscribed. The stream never completes or errors.
 */
public class ApiMessenger {

    // Serialized, so concurrent senders (main, REST and native threads) are safe
    private final FlowableProcessor<Object> mProcessor = PublishProcessor.create().toSerialized();

    public ApiMessenger() {
    }

    /**
     * Send a message to all current subscribers
     * @param msg any api or app message
     */
    public void send(Object msg) {
        mProcessor.onNext(msg);
    }

    /**
     * The messages as a Flowable; slow subscribers buffer rather than fail
     * @return hot Flowable of messages
     */
    public Flowable<Object> asFlowable() {
        return mProcessor.onBackpressureBuffer();
    }
}
