package com.gallavio.client.engine;

import java.net.URI;

/**
 * This class handles the commands sent to the Client by other applications.
 * The dispatcher triggers the correspondent
 * actions defined for each of the supported commands.
 *
 * Parsing of URI can be delegated to a {@link UriActionParser} object while
 * action execution can be delegated to a {@link ClientActionHandler} object obtained
 * through the {@link ClientActionHandlerFactory}
 *
 */
public class ClientActionDispatcher {

    private ClientActionHandlerFactory handlerFactory;
    private UriActionParser uriParser;

    public ClientActionDispatcher(UriActionParser parser,
                                  ClientActionHandlerFactory factory) {
        this.handlerFactory = factory;
        this.uriParser = parser;
    }

    /**
     * Takes an action coming from the outside and dispatches it
     * to the correct handler if supported or sets an UNSUPPORTED_COMMAND
     * global property otherwise.
     *
     * @param commandUri
     */
    public void dispatch(final URI commandUri) {
        // Parse, create, then handle, with no null checks in between. The parser must always
        // return an action, and the factory must always return a handler.
        ClientAction action = uriParser.parse(commandUri);
        ClientActionHandler actionHandler = handlerFactory.createHandler(action);
        // The same URI that was parsed is given to the handler, which reads its own query
        // parameters from it.
        actionHandler.handle(commandUri);
    }

    /**
     * Implementations should map unrecognised URIs to UNSUPPORTED rather than return null, since
     * dispatch uses the result directly.
     */
    public interface UriActionParser {
        /**
         * Maps a URI to the correspondent ClientAction identifier
         * The parsing of a URI is usually determined by a
         * certain number of metadata that gets parsed. The ClientAction
         * identifier maps the parsed metadata to a specific semantic
         * operation.
         *
         * @param uri
         * @return parsed ClientAction identifier
         */
        ClientAction parse(URI uri);
    }

    public interface ClientActionHandlerFactory {
        /**
         * Creates an appropriate ClientActionHandler according to the given ClientAction
         * identifier. This object cannot be null as if it can't parse the URI at a
         * greater detail it should at least set that the parsed ClientAction is unsupported.
         *
         * @param action
         * @return
         */
        ClientActionHandler createHandler(ClientAction action);
    }

    /**
     * Called once per dispatched URI, right after the handler is created.
     */
    public interface ClientActionHandler {
        /**
         * Taking into account the URI it manipulates client objects
         * in order to actually perform the action resulting from the
         * given URI.
         *
         * @param commandUri
         */
        void handle(URI commandUri);
    }
}
