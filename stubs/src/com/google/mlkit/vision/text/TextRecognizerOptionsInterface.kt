// Stand-in for ML Kit's TextRecognizerOptionsInterface: what the Latin, Chinese and Japanese options have in common.
package com.google.mlkit.vision.text

interface TextRecognizerOptionsInterface
