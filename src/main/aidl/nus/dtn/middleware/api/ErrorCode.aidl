package nus.dtn.middleware.api;

parcelable ErrorCode;
