// Stand-in for the maker's core library (com.seldaro.core), which no registry serves.
package com.seldaro.core.extension

/** The common supertype of the models. */
abstract class BaseDataClass
