/* Stub: replaced by its part. */
#include "image.h"

