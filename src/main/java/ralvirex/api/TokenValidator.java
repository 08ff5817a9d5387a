/*
 * Contract for checking an access token and an ID token, returning the wrapped result
 * asynchronously.
 */
package ralvirex.api;

import com.gallavio.ralvirex.model.ValidateTokens;
import com.gallavio.sapi.BaseApiWrapper;

import io.reactivex.Single;

public interface TokenValidator {
    Single<BaseApiWrapper<ValidateTokens>> validateTokens(String accessToken, String idToken);
}
