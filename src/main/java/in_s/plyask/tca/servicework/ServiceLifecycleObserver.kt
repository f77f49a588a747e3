/*
 * Mirrors a lifecycle owner's state into a shared MutableLiveData: every callback posts the
 * owner's current state for others to observe.
 */
package in_s.plyask.tca.servicework

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

/**
 * The caller owns and observes this LiveData; this class only writes to it.
 */
class ServiceLifecycleObserver(
  private val state: MutableLiveData<Lifecycle.State>
) : DefaultLifecycleObserver {
  override fun onCreate(owner: LifecycleOwner) {
    // postValue delivers on the main thread; states posted in quick succession may coalesce,
    // leaving only the last.
    state.postValue(owner.lifecycle.currentState)
  }

  override fun onDestroy(owner: LifecycleOwner) {
    state.postValue(owner.lifecycle.currentState)
  }

  override fun onPause(owner: LifecycleOwner) {
    state.postValue(owner.lifecycle.currentState)
  }

  override fun onResume(owner: LifecycleOwner) {
    state.postValue(owner.lifecycle.currentState)
  }

  override fun onStart(owner: LifecycleOwner) {
    state.postValue(owner.lifecycle.currentState)
  }

  override fun onStop(owner: LifecycleOwner) {
    state.postValue(owner.lifecycle.currentState)
  }
}
