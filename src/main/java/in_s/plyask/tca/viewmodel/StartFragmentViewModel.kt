/*
 * StartFragmentViewModel only subclasses StartFragmentViewModelBase and adds no members.
 */
package in_s.plyask.tca.viewmodel

import android.app.Application

class StartFragmentViewModel(application: Application) :
    StartFragmentViewModelBase(application) {
}
