// The SDK's AssetFinder under the short package name the text design imports.
package util

typealias AssetFinder = ly.img.android.pesdk.utils.AssetFinder
