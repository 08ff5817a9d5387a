/*
 * ReactiveComponent builder whose constructor accepts a scheduler and holds no fields.
 */
package firebase.module;

import inappmessaging.factory.ReactiveComponent;

public final class ReactiveModuleBuilder implements ReactiveComponent.Builder {
   public ReactiveModuleBuilder(io.reactivex.Scheduler scheduler) {
   }
}
