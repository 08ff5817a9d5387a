/*
 * Fetches labels by id through the Retrofit LabelSapi. The ids and requested fields are wrapped in
 * a request body and posted. A wrapper flagged as an error becomes a SAPIException, and otherwise
 * the label list is unwrapped from the response data, all inside one Single that runs on the io
 * scheduler.
 */
package com.gallavio.label.sapi;

import com.gallavio.label.model.GetLabelRequest;
import com.gallavio.label.model.GetLabelWrapper;
import com.gallavio.label.model.Label;
import com.gallavio.sapi.BaseApiWrapper;
import com.gallavio.sapi.SAPIException;

import io.reactivex.Single;

import java.util.List;

import app.http.ServiceFactory;

import io.reactivex.schedulers.Schedulers;

public class LabelSapiService {

    private final LabelSapi labelApi;

    public LabelSapiService(ServiceFactory factory) {
        // The ServiceFactory builds the Retrofit implementation once, and it is reused for every
        // call.
        this.labelApi = factory.createService(LabelSapi.class);
    }

    /**
     * Passes a good wrapper through unchanged. An error wrapper is turned into a SAPIException
     * that carries its error, which fails the surrounding Single.
     */
    private static BaseApiWrapper checkResponse(BaseApiWrapper wrapper) throws Exception {
        if (wrapper.isErrorResponse()) {
            throw new SAPIException(wrapper.getError());
        }

        return wrapper;
    }

    private static List<Label> extractLabels(BaseApiWrapper wrapper) throws Exception {
        // Assumes the data is a GetLabelWrapper; any other data type makes the cast throw
        // ClassCastException.
        GetLabelWrapper getLabelWrapper = (GetLabelWrapper) wrapper.getData();
        return getLabelWrapper.getLabels();
    }

    public Single<List<Label>> getLabels2(final List<Long> ids,
                                               final List<String> fields) {

        BaseApiWrapper<GetLabelRequest> wrapper = new BaseApiWrapper<>(new GetLabelRequest(ids, fields));
        
    	// The check runs before extraction, so an error response never reaches the cast. An
    	// exception thrown in either map ends the Single with onError rather than a value.
    	return labelApi.getLabel(wrapper)
                .map(bw -> {
                	checkResponse(bw);
                	return bw;
                })
                .map(bw -> {
                	return extractLabels(bw);
                })                
                .subscribeOn(Schedulers.io());
    }
}
