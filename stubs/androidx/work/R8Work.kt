// Stand-in for WorkManager's R8-named thread factory
package androidx.work

typealias a_2 = java.util.concurrent.ThreadFactory
