package ralvirex.api;

import com.gallavio.ralvirex.model.ValidateTokens;
import com.gallavio.sapi.BaseApiWrapper;

import io.reactivex.b0_2;

public interface TokenValidator {
    /**
     * Validates an access token and an id token together in one call.
     */
    b0_2<BaseApiWrapper<ValidateTokens>> validateTokens(String accessToken, String idToken);
}
