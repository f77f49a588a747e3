/*
 * MainFragmentViewModel only subclasses MainFragmentViewModelBase and adds no members.
 */
package in_s.plyask.tca.viewmodel

import android.app.Application

class MainFragmentViewModel(application: Application) :
    MainFragmentViewModelBase(application) {
}
