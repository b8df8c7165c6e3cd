// Stand-in for the profile installer's result callback
package profile

interface InstallResultCallback { fun onInstallResult(resultCode: Int, applyProfile: Any?) }
