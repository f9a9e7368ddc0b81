CREATE TABLE IF NOT EXISTS T_INT_PROMPTWORDTRAN_L (
    fresid VARCHAR(200),
    flocaleid VARCHAR(20),
    ftranslation VARCHAR(2000),
    fprojectnumber VARCHAR(200)
);
CREATE TABLE IF NOT EXISTS T_INT_PROMPTWORDTRAN_TERM (
    fresid VARCHAR(200),
    flocaleid VARCHAR(20),
    ftranslation VARCHAR(2000),
    fprojectnumber VARCHAR(200)
);
CREATE TABLE IF NOT EXISTS t_cts_termproject (
    fnumber VARCHAR(200),
    fenable CHAR(1)
);
